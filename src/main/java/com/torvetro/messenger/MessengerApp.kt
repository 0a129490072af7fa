/*
 * Sets up the application process. It initializes Kotpref, Reprint, Crashlytics through Fabric and
 * the Koin modules, configures a silent crash handler that restarts LaunchActivity, and turns the
 * socket on. It then follows process-wide start and stop events: coming to the foreground cancels
 * any pending logout and retries the socket until it connects, and going to the background stops
 * those retries and schedules a socket logout. At startup it also stores the installed version
 * name and resets the feedback prompt state when that version is newer than the last rated one.
 */
package com.torvetro.messenger

import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.chibatching.kotpref.Kotpref
import com.crashlytics.android.core.CrashlyticsCore
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.di.chatModule
import com.torvetro.messenger.di.feedbackModule
import com.torvetro.messenger.di.generalSearchModule
import com.torvetro.messenger.di.homeModule
import com.torvetro.messenger.di.launchModule
import com.torvetro.messenger.di.messagesModule
import com.torvetro.messenger.di.networkModule
import com.torvetro.messenger.di.notificationComposerModule
import com.torvetro.messenger.di.notificationDetailsModule
import com.torvetro.messenger.di.notificationModule
import com.torvetro.messenger.di.schoolsListModule
import com.torvetro.messenger.di.settingsModule
import com.torvetro.messenger.di.skedulaModule
import com.torvetro.messenger.di.utilModule
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.utils.Utils
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.android.inject
import org.koin.android.ext.android.startKoin
import java.util.Timer
import java.util.TimerTask

open class MessengerApp : MultiDexApplication(), LifecycleObserver {

    /**
     * This is resolved lazily by Koin, so it must not be read before startKoin has run in
     * onCreate.
     */
    private val socketControl: SocketControl by inject()

    /**
     * These are daemon timers, so they never keep the process alive. A cancelled Timer cannot
     * accept new tasks, so each one is replaced before it is rescheduled.
     */
    private var socketDisconnectionTimer = Timer("Socket Disconnection Timer", true)
    private var socketReconnectionTimer = Timer("Socket Reconnection Timer", true)

    /**
     * These are in milliseconds. The logout fires one minute after going to the background.
     * Reconnection first tries after 1000 ms and then every 3000 ms.
     */
    private var TIMER_LENGTH_DISCONNECTION: Long = 60000
    private var TIMER_LENGTH_RECONNECTION: Long = 1000

    override fun onCreate() {
        super.onCreate()

        Kotpref.init(this)
        Reprint.initialize(this)
        Fabric.with(this, CrashlyticsCore.Builder().disabled(false).build())

        startKoin(this, listOf(
            networkModule,
            launchModule,
            homeModule,
            messagesModule,
            settingsModule,
            chatModule,
            notificationModule,
            notificationComposerModule,
            notificationDetailsModule,
            schoolsListModule,
            utilModule,
            feedbackModule,
            generalSearchModule,
            skedulaModule))

        CaocConfig.Builder
            .create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .trackActivities(true)
            .restartActivity(LaunchActivity::class.java)
            .errorDrawable(R.drawable.ic_io_logo_small)
            .apply()

        // After this call, the annotated methods below receive start and stop events for the whole
        // app rather than for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // The context is assigned before turnOnSocket is called.
        socketControl.appContext = this
        socketControl.turnOnSocket()

        checkFeedbackPromptVariables()
    }

    /**
     * Android calls onTerminate only in emulated processes, so a real device may never turn the
     * socket off here.
     */
    override fun onTerminate() {
        socketControl.turnOffSocket()
        super.onTerminate()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Increment the counter of how many times the application was opened
        StaticPreferences.appWakesForCurrentVersion += 1
        // This drops a logout that is still pending if the app returns within the minute.
        // Cancelling a timer that has already fired or been cancelled has no effect.
        socketDisconnectionTimer.cancel()

        // A fresh timer is needed because onMoveToBackground or a previous connection may have
        // cancelled the old one.
        socketReconnectionTimer = Timer("Socket Reconnection Timer", true)
        //Reconnect the socket (in case it isn't).  Do this until the socket is connected
        socketReconnectionTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                //If the socket is reconnected, cancel the reconnection timer
                if (!Utils.areSocketsConnected) {
                    socketControl.turnOnSocket()
                } else {
                    socketReconnectionTimer.cancel()
                }
            }
        }, TIMER_LENGTH_RECONNECTION, TIMER_LENGTH_RECONNECTION * 3)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        //Cancel the reconnectionTimer
        socketReconnectionTimer.cancel()

        //If a minute passes, then log out the socket
        socketDisconnectionTimer = Timer("Socket Disconnection Timer", true)
        // A new timer is created because the previous one was cancelled on the last foreground
        // event.
        socketDisconnectionTimer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the timer's background thread one minute after the stop event.
                socketControl.logOutSocket()
            }
        }, TIMER_LENGTH_DISCONNECTION)
    }

    //Store the current version name and reset the feedback prompt state if the app is newer than the last rated version
    private fun checkFeedbackPromptVariables() {

        // If the lookup fails, versionName keeps whatever value was stored before.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            UserPrefs.versionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        var newUserPrompt = false
        val lastAppVersionRated = StaticPreferences.lastAppVersionRated
        // The state is never reset when nothing has been rated yet.
        if (lastAppVersionRated != null && !lastAppVersionRated.isEmpty()) {
            val lastAppVersionNumbers = Utils.getVersionNumbers(lastAppVersionRated)
            val currentVersionNumbers = Utils.getVersionNumbers(UserPrefs.versionName)
            // Goes over the parts both versions have; the first that differs decides, for example,
            // 1.2 rated and 1.3 installed resets the state, 2.1 rated and 1.2 installed does not.
            for (j in 0 until minOf(lastAppVersionNumbers.size, currentVersionNumbers.size)) {
                if (lastAppVersionNumbers[j] != currentVersionNumbers[j]) {
                    newUserPrompt = lastAppVersionNumbers[j] < currentVersionNumbers[j]
                    break
                }
            }
        }
        // Versions that match on their shared parts leave this false. For example, 1.2 rated and
        // 1.2.1 installed compare only 1 and 2, so nothing is reset.
        if (newUserPrompt) {
            // Clearing the wake counter, the flags, the prompt date and the rated version starts
            // the prompt cycle over for the new version.
            StaticPreferences.appWakesForCurrentVersion = 0
            StaticPreferences.userActionComplete = false
            StaticPreferences.userOptedOut = false
            StaticPreferences.lastUserPromptDate = null
            StaticPreferences.lastAppVersionRated = null
        }
    }
}
