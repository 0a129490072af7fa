package com.torvetro.messenger

import android.content.ContentProvider
import android.content.pm.ProviderInfo
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.chibatching.kotpref.Kotpref
import com.google.firebase.provider.FirebaseInitProvider
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.stubserver.StubServer

/**
 * The host's part of a run under Robolectric: the stand-in server, the app's own settings pointing
 * at it (as a device that stored them earlier), and the manifest's content providers, which a device
 * creates before Application.onCreate and Robolectric does not. The rest is MessengerApp itself.
 */
class TestMessengerApp : MessengerApp() {

    override fun onCreate() {
        Kotpref.init(this)
        StaticPreferences.baseUrlMessenger = server.messengerUrl
        StaticPreferences.baseUrlSkedula = server.skedulaUrl
        attach(ProcessLifecycleOwnerInitializer(), "com.torvetro.messenger.lifecycle-process")
        attach(FirebaseInitProvider(), "com.torvetro.messenger.firebaseinitprovider")
        super.onCreate()
    }

    private fun attach(provider: ContentProvider, authority: String) =
        provider.attachInfo(this, ProviderInfo().also { it.authority = authority })

    companion object {
        /** One server for the sandbox; tests that change its state restore it or use their own data. */
        val server: StubServer by lazy { StubServer().start() }
    }
}
