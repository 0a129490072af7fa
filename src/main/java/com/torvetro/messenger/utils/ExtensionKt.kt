@file:JvmName("ExtensionKt")

package com.torvetro.messenger.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Properly inflate a layout to be added in a ViewGroup.
 *
 * @param layoutRes The ID resource of the layout to be inflated.
 * @return The inflated view.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    // attachToRoot is false, so the parent only supplies layout params; the caller adds the view.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun Activity.getJSONFileAsString(filename: String): String {

    val json: String = try {
        // Files are read from the JSON folder under assets. Any IOException yields an empty
        // string.
        val inputStream: InputStream = assets.open("JSON/$filename")
        val size: Int = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        String(buffer, charset = Charset.forName("UTF-8"))
    } catch (e: IOException) {
        e.printStackTrace()
        ""
    }

    return json

}

fun Context.createNotification(message: MessageDBModel, author: String) {
    //Get an intent ready for when someone opens the notification
    val intent = Intent(this, ChatActivity::class.java).apply {
        putExtra("channelId", message.channelId)
        putExtra("has_unread_messages", true)
        putExtra("schoolId", UserPrefs.currentSchoolId)
        // If ChatActivity is already in the task, the activities above it are closed and it is
        // brought forward.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    //This is the pending intent mentioned above; the channel as request code keeps each channel's extras
    val pendingIntent = PendingIntent.getActivity(this.applicationContext, message.channelId.toInt(), intent, PendingIntent.FLAG_ONE_SHOT)


    // The same ID is used for the builder and for the channel, so both must stay equal or
    // notifications post to a channel that was never created.
    val channelID = this.getString(R.string.notification_channel_name)
    val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationBuilder = NotificationCompat.Builder(this, channelID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(author)
            .setContentText(message.message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(defaultSound)

    //Override prioritization if the device runs Nougat or later
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
    } else {
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
    }

    //Get the notification manager
    val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Notification channels only exist on Oreo and later.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Creating a channel whose ID already exists does not add a second one, so this can run
        // for every notification.
        val channel = NotificationChannel(channelID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)
    }

    // All notifications need a different notification ID, so use the current time.
    val notificationID = Date().time.toInt()
    // The ID is the current time in milliseconds cut to its low 32 bits, so a second notification
    // in the same millisecond replaces the first.
    notificationManager.notify(notificationID, notificationBuilder.build())
}

/**
 * The anonymous TypeToken subclass keeps the full generic type, so a List<Foo> target keeps its
 * element type.
 */
inline fun <reified T> Gson.fromJson(json: String) = this.fromJson<T>(json, object: TypeToken<T>() { }.type)

/**
 * Lets a JSONArray be used in a for loop. Every element must be a JSONObject; any other element
 * throws ClassCastException on cast.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> = (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()

/** Takes date and formats it based on how old it was.
 * Examples:
 * "12:00 PM", "Yesterday at 12:50 PM", "Sun, Mar 5", "Jan 15, 2018"
 * @return String of formatted date
 */
fun Date.format(): String {
    /**
     * E = Day of week, MMM = 3 letter month name, d = Day of month
     * h:mm = 12 hour time, a = AM/PM
     */
    val fullDateFormater = SimpleDateFormat("E, MMM d", Locale.US)
    val newYearDateFormatter = SimpleDateFormat("MMM d, yyyy", Locale.US)
    val hourDateFormatter = SimpleDateFormat("h:mm a", Locale.US)
    val yearDateFormatter = SimpleDateFormat("yyyy", Locale.US)
    val currentYear = yearDateFormatter.format(Date().time)

    // The yesterday test adds one day and asks whether that lands today. Example: 23:00 yesterday
    // plus 24 hours is 23:00 today. Years are compared as four-digit strings.
    return if (DateUtils.isToday(this.time)) { // Show just the time if the message was sent today
        hourDateFormatter.format(this)
    } else if (DateUtils.isToday(this.time + DateUtils.DAY_IN_MILLIS)) {
        "Yesterday at ${hourDateFormatter.format(this)}"
    } else if (yearDateFormatter.format(this) == currentYear) { // Say "Day, Month Day" if the message was sent this year
        fullDateFormater.format(this)
    } else {
        newYearDateFormatter.format(this)
    }
}

/**
 * Simple time formatter for chat messages.
 * @return String of just the time, in non-24-hour format
 */
fun Date.formatTime() = SimpleDateFormat("h:mm a", Locale.US).format(this)
