package com.torvetro.messenger.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvetro.messenger.R
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.LaunchActivity

import org.koin.android.ext.android.inject

class MessengerFirebaseMessagingService : FirebaseMessagingService() {

    private val tag = "MyFirebaseMsgService"

    private val socketControl: SocketControl by inject()

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(tag, "From: ${remoteMessage!!.from!!}")
        // These start empty rather than null, so a message without a data payload adds no extras
        // to the launch intent.
        var channelId: String? = ""
        var schoolId: String? = ""

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(tag, "New message data payload: " + remoteMessage.data)

            val data = remoteMessage.data

            channelId = data["channelId"]
            schoolId = data["schoolId"]
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(tag, "Message Notification Body: ${remoteMessage.notification!!.body}")
            sendNotification(remoteMessage.notification!!, channelId, schoolId)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification payload received.
     */
    private fun sendNotification(notification: RemoteMessage.Notification, channelId: String?, schoolId: String?) {
        val intent = Intent(this, LaunchActivity::class.java).apply {
            // Empty or missing ids are skipped, so LaunchActivity sees an extra only when it holds
            // a usable value.
            if (channelId != null && channelId.isNotEmpty()) {
                putExtra("channelId", channelId)
            }

            if (schoolId != null && schoolId.isNotEmpty()) {
                putExtra("schoolId", schoolId)
            }

            // Clearing the task makes a tap on the notification start LaunchActivity fresh instead
            // of resuming an older stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The chat channel is the request code, so a notification for another channel gets its own
        // PendingIntent instead of an earlier one with that channel's extras.
        val pendingIntent = PendingIntent.getActivity(this, channelId?.toIntOrNull() ?: 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)
        // The notification channel's id is its name; it is not the chat channel of channelId.
        val notificationChannelId = getString(R.string.notification_firebase_channel_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // The priority is high on every API level; notification channels carry their own importance.
        if (Build.VERSION.SDK_INT >= 24) {
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        } else {
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again has no effect, so running this on every message
            // is harmless.
            val channel = NotificationChannel(notificationChannelId,
                getString(R.string.notification_firebase_channel_name),
                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // The id is the current time truncated to an Int, so notifications posted in different
        // milliseconds do not replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt() /* ID of notification */,
            notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        Log.d("FirebaseService", "Refreshed token")
        UserPrefs.pushToken = token
        // The new token is always stored, but it is sent over the socket only while push is
        // enabled.
        if (UserPrefs.pushEnabled) {
            socketControl.emitFirebaseToken()
        }
    }
}
