/*
 * Shared static helpers for the messenger's activities: connectivity checks, keyboard hiding,
 * status and loading snackbars, date and time formatting, notification posting, session-expiry
 * checks and small string parsers. The connectivity path starts at showConnectionStatus, which
 * checks the active network and hands off to showTryingToReconnectStatus while sockets are down.
 * Both methods call BaseActivity.pullDataAfterDisconnection once the link is back. Three mutable
 * companion flags act as process-wide state: showTryingToReconnectStatus writes two of them,
 * showConnectionStatus reads areSocketsConnected, and displayLoadingSnackbar reads the other two
 * so it stays hidden while a reconnect message is up. The caller keeps each snackbar the show
 * methods return and later passes it to hideSnackbar or removeLoadingSnackbar.
 */
package com.torvetro.messenger.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.torvetro.messenger.R
import com.torvetro.messenger.network.ConnectivityBroadcastReceiver
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Utils {

    companion object {


        /**
         * Reports true when an active network exists and is either connected or still connecting,
         * so a link that is only being set up already counts as available. With no active network
         * the default false is returned.
         */
        fun isNetworkConnectionAvailable(context: Context): Boolean {
            var isConnected = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                val state = activeNetwork.state
                isConnected = state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING
            }
            return isConnected
        }

        /**
         * With no focused view, a fresh unattached View is used, and its window token is null.
         * With a null activity both the manager and the view are null, so the call does nothing.
         */
        fun hideKeyboard(activity: Activity?) {
            val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            var view = activity?.currentFocus
            if (view == null) {
                view = if (activity != null) {
                    View(activity)
                } else {
                    null
                }
            }
            imm?.hideSoftInputFromWindow(view?.windowToken, 0)
        }


        /**
         * These flags live in the companion and so last for the whole process. The loading
         * snackbar checks the first two, and showConnectionStatus checks the third.
         */
        var isSocketConnectionRetryDisplayed = false
        var isTryingToReconnectSnackbarDisplayed = false
        var areSocketsConnected = true

        /**
         * Shows a red indefinite snackbar whenever the network is down and tells the receiver the
         * connection was lost. When the network is up, it acts only if a loss was recorded
         * earlier. With sockets connected it shows a short green snackbar and re-pulls data.
         * Otherwise it switches to the yellow "trying to reconnect" snackbar. In both of those
         * cases it clears the lost flag afterwards.
         */
        fun showConnectionStatus(context: Context, view: View, connectionHasBeenLost: Boolean, baseActivity: BaseActivity<*>?) {

            if (isNetworkConnectionAvailable(context)) {
                if (connectionHasBeenLost) {


                    if (areSocketsConnected) {
                        val color = ContextCompat.getColor(context, R.color.green_snackbar)
                        val snackbar = Snackbar.make(view, R.string.network_connectivity_ok_snackbar, Snackbar.LENGTH_SHORT)
                        val sbView = snackbar.getView()
                        sbView.setBackgroundColor(color)
                        snackbar.show()

                        baseActivity?.pullDataAfterDisconnection()
                    } else {
                        showTryingToReconnectStatus(context, view, true, baseActivity)
                    }
                    // Clearing the flag here means a later call with the network up and
                    // connectionHasBeenLost false shows nothing.
                    ConnectivityBroadcastReceiver.connectionWasLost(false)
                }
            } else {

                val color = ContextCompat.getColor(context, R.color.material_red_900)
                val snackbar = Snackbar.make(view, R.string.network_connectivity_lost_main_snackbar, Snackbar.LENGTH_INDEFINITE)
                val sbView = snackbar.getView()
                sbView.setBackgroundColor(color)

                snackbar.show()
                ConnectivityBroadcastReceiver.connectionWasLost(true)
            }
        }

        /**
         * With tryingToReconnect false, it shows the green "socket ok" snackbar, resets both
         * display flags and re-pulls data. With it true, it shows an indefinite yellow snackbar
         * only while the network is available and sets isTryingToReconnectSnackbarDisplayed. It
         * returns null when context or view is null, or when reconnecting with no network, and in
         * that case no flag changes.
         */
        fun showTryingToReconnectStatus(context: Context?, view: View?, tryingToReconnect: Boolean, baseActivity: BaseActivity<*>?): Snackbar? {
            var snackbar: Snackbar? = null

            if (!  tryingToReconnect && view!= null && context != null) {
                isTryingToReconnectSnackbarDisplayed = false
                isSocketConnectionRetryDisplayed = false
                val color = ContextCompat.getColor(context, R.color.green_snackbar)
                snackbar = Snackbar.make(view, R.string.network_connectivity_socket_ok, Snackbar.LENGTH_SHORT)
                val sbView = snackbar.view
                sbView.setBackgroundColor(color)
                snackbar.show()

                baseActivity?.pullDataAfterDisconnection()

            }else if (tryingToReconnect && view != null && context != null) {
                if (isNetworkConnectionAvailable(context)) {
                    isTryingToReconnectSnackbarDisplayed = true
                    val actionTextColor = ContextCompat.getColor(context, R.color.gray_dark)
                    val backgroundColor = ContextCompat.getColor(context, R.color.yellow_snackbar)

                    snackbar = Snackbar.make(view, R.string.network_trying_to_reconnect_main_snackbar, Snackbar.LENGTH_INDEFINITE)
                    // The cast to SnackbarLayout is needed because removeSwipeToDismissBehavior
                    // takes that type, so the indefinite snackbar cannot be swiped away.
                    val sbView = snackbar.view as Snackbar.SnackbarLayout

                    snackbar.setActionTextColor(actionTextColor)
                    snackbar.view.setBackgroundColor(backgroundColor)
                    snackbar.show()

                    removeSwipeToDismissBehavior(sbView)
                }

            }

            return snackbar

        }

        fun hideSnackbar(snackbar: Snackbar?) {
            if (snackbar != null)
                snackbar.dismiss()
        }

        /**
         * A swipe behavior that refuses every swipe; installing it on a snackbar's layout params
         * keeps the user from dismissing it by hand.
         */
        class DisableSwipeBehavior : SwipeDismissBehavior<Snackbar.SnackbarLayout>() {
            override fun canSwipeDismissView(view: View): Boolean {
                return false
            }
        }

        /**
         * The behavior is set on the first global layout, after the snackbar has been added to its
         * parent and its layout params match that parent. If the parent is not a
         * CoordinatorLayout, the params are left alone. The listener removes itself after that one
         * pass so it does not run on every later layout.
         */
        fun removeSwipeToDismissBehavior(snackbarLayout: Snackbar.SnackbarLayout) {

            try {
                val observer = snackbarLayout.viewTreeObserver
                observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val params = snackbarLayout.layoutParams as ViewGroup.LayoutParams
                        if (params is CoordinatorLayout.LayoutParams) {
                            params.behavior = DisableSwipeBehavior()
                            snackbarLayout.layoutParams = params
                        }
                        snackbarLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            } catch (e: Exception) {
                Log.d("ViewTreeObserver", "Not Alive")
            }

        }

        /**
         * Builds a 12-hour local timestamp as month/day/year - hour:minutesAM or PM.
         * Calendar.MONTH counts from zero, hence the +1. Only the minutes are zero-padded, and
         * Calendar.HOUR reports noon and midnight as 0, so hour 0 with minute 5 becomes "12:05".
         */
        fun getCurrentTime(): String {
            val c = Calendar.getInstance()

            val date = c.get(Calendar.DATE).toString()
            val month = (c.get(Calendar.MONTH) + 1).toString()
            val year = c.get(Calendar.YEAR).toString()
            val hr = c.get(Calendar.HOUR).toString()
            val min = c.get(Calendar.MINUTE).toString()

            val amPm = if (c.get(Calendar.AM_PM).toString() == "0") {
                "AM"
            } else {
                "PM"
            }

            val minutes = if (min.length == 1) {
                "0$min"
            } else {
                min
            }

            val hour = if (hr == "0") {
                "12"
            } else {
                hr
            }

            return "$month/$date/$year - $hour:$minutes$amPm"
        }

        /**
         * Every event carries the user type, the current local time string and the app version
         * from UserPrefs. With a null analytics instance the bundle is still built but nothing is
         * logged.
         */
        fun logFirebaseEvent(firebaseAnalytics: FirebaseAnalytics?, eventName: String) {
            val params = Bundle()
            params.putString("user_type", UserPrefs.userType.name)
            params.putString("date", Utils.getCurrentTime())
            params.putString("app_version", UserPrefs.versionName)

            firebaseAnalytics?.logEvent(eventName, params)

        }

        /**
         * Returns null and shows nothing when context is null or while either reconnect snackbar
         * flag is set. The context must be an Activity, because the snackbar is anchored to the
         * first child of its content view. An empty message falls back to the default loading
         * text.
         */
        fun displayLoadingSnackbar(context: Context?, message: String = ""): Snackbar? {

            var snackbar: Snackbar? = null

            if (context != null) {

                if (!isSocketConnectionRetryDisplayed && !isTryingToReconnectSnackbarDisplayed) {


                    val color = ContextCompat.getColor(context, R.color.colorPrimaryLight)
                    val progressBarColor = ContextCompat.getColor(context, android.R.color.white)

                    val text = if (message.isEmpty()) {
                        context.getString(R.string.default_loading)
                    } else {
                        message
                    }

                    snackbar = Snackbar.make((context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0), text, Snackbar.LENGTH_INDEFINITE)
                    snackbar.view.setBackgroundColor(color)

                    val progressBar = ProgressBar(context)
                    progressBar.isIndeterminate = true
                    progressBar.indeterminateDrawable.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN)

                    val snackbarView = snackbar.view as Snackbar.SnackbarLayout
                    val textView = snackbarView.findViewById(R.id.snackbar_text) as TextView
                    val parentView = textView.parent as ViewGroup
                    // The spinner is added to the same parent as the snackbar's text view, so it
                    // appears next to the message.
                    parentView.addView(progressBar)

                    snackbar.show()
                }
            }
            return snackbar
        }

        /**
         * Dismissal happens after about one second rather than at once; the timer's interval
         * equals its total length, so only onFinish does any work. A null snackbar makes the
         * finished timer a no-op.
         */
        fun removeLoadingSnackbar(snackbar: Snackbar?) {
            object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    if (snackbar != null)
                        snackbar.dismiss()
                }
            }.start()
        }

        /**
         * Picks the title by member count. For 0, 1 and 2 members it uses the matching string. For
         * more, the first two names are shown plus the rest as a number, so five users give the
         * first two names and 3.
         */
        fun getRecipientNameString(userList: ArrayList<ChannelUserModel>, resources: Resources): String {

            return when (userList.size) {
                2 -> {
                    String.format(resources.getString(R.string.channel_title_two), userList[0].getFullName(),
                            userList[1].getFullName()
                    )
                }
                1 -> String.format(resources.getString(R.string.channel_title_one), userList[0].getFullName())
                0 -> resources.getString(R.string.channel_title_zero)
                else -> String.format(resources.getString(R.string.channel_title_other), userList[0].getFullName(),
                        userList[1].getFullName(), userList.size - 2)
            }
        }

        fun hideKeyboard(activity: Activity, view: View) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken,
                    0)
        }

        /**
         * Scales by the screen's dpi over the 160 dpi baseline with integer math, so 10 dp at 480
         * dpi gives 30 px and any fraction is dropped.
         */
        @Suppress("DEPRECATION")
        fun convertDpToPixel(dp: Int, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
        }


        /**
         * Expects a local "yyyy-MM-dd'T'HH:mm" string and returns the full English month name
         * followed by a two-digit day. A failed parse is logged and gives null.
         */
        fun convertStringDateToDisplayDate(dateString: String?): String? {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            val outputFormat = SimpleDateFormat("MMMM dd", Locale.US)

            var newStartDate: Date? = null
            try {
                newStartDate = format.parse(dateString)
            } catch (e: Exception) {
                Log.e("Date error", "couldn't parse date")
            }

            return newStartDate?.let { outputFormat.format(it) }
        }

        /**
         * Parses the same pattern in the device's time zone and returns epoch milliseconds. A
         * string that does not parse gives null.
         */
        fun convertStringDateToTimestamp(dateString: String): Long? {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)

            var newStartDate: Date? = null

            try {
                newStartDate = format.parse(dateString)
            } catch (e: Exception) {
                Log.e("Date error", "couldn't parse date")
            }

            return newStartDate?.time
        }

        /**
         * Reads strings of the form "weekday month day hh:mm:ss zone year" in US English, with the
         * zone taken from the string. A failed parse gives null.
         */
        fun convertStringDatFeedbackToTimestamp(dateString: String?): Long? {
            val format = SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US)

            var newStartDate: Date? = null

            try {
                newStartDate = format.parse(dateString)
            } catch (e: Exception) {
                Log.e("Date error", "couldn't parse date")
            }

            return newStartDate?.time
        }

        /**
         * Splits on single spaces, so "12 34" gives ["12", "34"]. Two spaces in a row add an empty
         * entry. A trailing space adds nothing extra, and an empty string gives an empty list.
         */
        fun extractNotificationIds(notificationIds: String): ArrayList<String> {
            var currentId = ""
            val ids: ArrayList<String> = ArrayList()
            var i = 1
            for (c in notificationIds) {
                when (c) {
                    ' ' -> {
                        ids.add(currentId)
                        currentId = ""
                    }
                    else -> if (i == notificationIds.length) {
                        currentId += c
                        ids.add(currentId)
                    } else {
                        currentId += c
                    }
                }
                i++
            }
            return ids
        }

        fun sendNotificationUnsent(context: Context, channelId: Long?, notification: Boolean?, title: String, content: String) {

            // Chooses the target screen and records which home view should be opened: Home for a
            // notification, otherwise the chat screen.
            val intent: Intent = if (notification != null && notification) {
                ViewPrefs.lastHomeView = ViewPrefs.HOME_VIEW.notification
                Intent(context, HomeActivity::class.java)
            } else {
                ViewPrefs.lastHomeView = ViewPrefs.HOME_VIEW.channel
                Intent(context, ChatActivity::class.java)
            }


            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (channelId != null) {
                intent.putExtra("channelId", channelId)
            }

            // The channel is the request code, so each channel's notification keeps its own extras;
            // FLAG_ONE_SHOT means each PendingIntent can be fired only once.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(context, channelId?.toInt() ?: 0, intent, PendingIntent.FLAG_ONE_SHOT)

            val channelName = context.getString(R.string.notification_channel_name)
            val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // The localized channel name also serves as the channel id, so the builder and the
            // NotificationChannel created below share the same id.
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelName)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
            } else {
                notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
            }

            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelName, "Notifications for Unsent Messages/Announcements", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }
            // Using the current time as the id makes each call post a separate notification
            // instead of replacing the previous one.
            notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
        }


        /**
         * Returns true when 30 minutes (1,800,000 ms) or less remain, when the session has already
         * expired, or when the expiration string cannot be parsed. For example, 20 minutes left
         * gives a difference of 1,200,000 and therefore true.
         */
        fun thirtyMinutesBeforeExpiration(sessionExpirationDate: String): Boolean {

            val rightNow: Calendar = Calendar.getInstance()
            val now = rightNow.time
            val expirationDate = convertStringDateToTimestamp(sessionExpirationDate)

            return if (expirationDate != null && ((expirationDate - now.time) > 1800000)) {
                //more than 30 minutes remain before the session expires
                false
            } else {
                true
            }
        }

        /**
         * The Launch and Login screens are skipped, so an expired token does not restart the flow
         * that is already handling sign-in.
         */
        fun startLaunchActivityIfAuthExpired(tokenStatus: TokenStatusModel, view: Activity) {

            //relaunch if the session is inactive or expires within 30 minutes
            if (!tokenStatus.sessionIsActive || Utils.thirtyMinutesBeforeExpiration(tokenStatus.sessionExpirationDate)) {
                val intent = Intent(view, LaunchActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (view !is LaunchActivity && view !is LoginActivity) {
                    view.startActivity(intent)
                }
            }
        }

        @SuppressWarnings("WeakerAccess", "unused")
        fun getInitials(name: String?): String {
            var initials = ""

            if (name != null && name.isNotEmpty()) {
                // The name is checked as non-empty before the dash is stripped, so the stripped
                // name can still be empty, giving no initials.
                var fullName = name
                // if there is a dash, remove it
                if (fullName.substring(0, 1) == "-") {
                    fullName = fullName.substring(1)
                }

                if (fullName.contains(" ")) {
                    val nameArray: Array<String> = fullName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val firstInitial = if (nameArray.isNotEmpty() && nameArray[0].isNotEmpty()) nameArray[0].substring(0, 1) else ""
                    val lastInitial = if (nameArray.size > 1 && nameArray[1].isNotEmpty()) nameArray[1].substring(0, 1) else ""
                    initials = ("$firstInitial$lastInitial").toUpperCase()
                } else {
                    initials = fullName.take(1).toUpperCase()
                }
            }

            return initials
        }

        /**
         * Splits on dots into integers, so "1.2.10" gives [1, 2, 10]. An empty part counts as 0,
         * so "1..3" gives [1, 0, 3] and "" gives [0]. A part that is not a number makes toInt
         * throw.
         */
        fun getVersionNumbers(version: String): ArrayList<Int> {
            var stringNumber = ""
            val versions: ArrayList<Int> = ArrayList<Int>()

            // loop through each character
            for (c in version) {
                when (c) {
                    '.' -> {
                        val numberToAdd = if (stringNumber.isNotEmpty()) stringNumber.toInt() else 0
                        versions.add(numberToAdd)
                        stringNumber = ""
                    }
                    else -> stringNumber += c
                }
            }

            //grabs the last number
            val lastNumber = if (stringNumber.isNotEmpty()) stringNumber.toInt() else 0
            versions.add(lastNumber)

            return versions
        }

        fun isSchoolAllowed(schoolId: String): Boolean {
            return true
        }
    }

}
