package com.torvetro.messenger

import android.content.ContentProvider
import android.content.pm.ProviderInfo
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.chibatching.kotpref.Kotpref
import com.google.firebase.provider.FirebaseInitProvider
import com.torvetro.messenger.network.ConnectivityBroadcastReceiver
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.stubserver.StubServer
import com.torvetro.messenger.utils.Utils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The host's part of a run under Robolectric: the stand-in server, the app's own settings pointing
 * at it (as a device that stored them earlier), and the manifest's content providers, which a device
 * creates before Application.onCreate and Robolectric does not. The rest is MessengerApp itself.
 */
class TestMessengerApp : MessengerApp() {

    override fun onCreate() {
        // Kotpref needs the context before the preference objects can be cleared.
        Kotpref.init(this)
        // Cleared before the base URLs are set, so the clear does not wipe them.
        freshProcess()
        StaticPreferences.baseUrlMessenger = server.messengerUrl
        StaticPreferences.baseUrlSkedula = server.skedulaUrl
        // Both providers are attached before super.onCreate, as a device creates them before
        // Application.onCreate.
        attach(ProcessLifecycleOwnerInitializer(), "com.torvetro.messenger.lifecycle-process")
        attach(FirebaseInitProvider(), "com.torvetro.messenger.firebaseinitprovider")
        super.onCreate()
    }

    /**
     * A device starts the app in a new process; Robolectric keeps static state from the tests before
     * in the same sandbox: the preference objects, the connection flags and the process lifecycle's
     * counts, observers and activity dispatcher.
     */
    private fun freshProcess() {
        UserPrefs.clear()
        StaticPreferences.clear()
        ViewPrefs.clear()
        // Every run starts as if the socket were connected and no reconnect notice were shown.
        Utils.areSocketsConnected = true
        Utils.isSocketConnectionRetryDisplayed = false
        Utils.isTryingToReconnectSnackbarDisplayed = false
        ConnectivityBroadcastReceiver.connectionWasLost(false)
        (Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val process = ProcessLifecycleOwner.get()
        // Counts at zero and both sent flags true give a process with no started activity. The new
        // registry drops the observers left from earlier tests.
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true,
                "mStopSent" to true, "mRegistry" to LifecycleRegistry(process))) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
        }
    }

    private fun attach(provider: ContentProvider, authority: String) =
        provider.attachInfo(this, ProviderInfo().also { it.authority = authority })

    companion object {
        /** One server for the sandbox; tests that change its state restore it or use their own data. */
        val server: StubServer by lazy { StubServer().start() }
    }
}
