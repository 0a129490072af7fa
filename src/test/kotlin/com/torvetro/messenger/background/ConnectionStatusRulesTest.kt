/*
 * Drives ConnectivityBroadcastReceiver by hand against a bare Robolectric activity, switching
 * Robolectric's ConnectivityManager shadow between no active network and a connected Wi-Fi
 * network. The banner state lives in static Utils flags, so the test sets them before acting and
 * restores them in finally, leaving later tests with the socket marked connected and no bar
 * recorded. Shown bars are read off the view tree with the shared snackbars helper.
 */
package com.torvetro.messenger.background

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.torvetro.messenger.R
import com.torvetro.messenger.network.ConnectivityBroadcastReceiver
import com.torvetro.messenger.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** The connection banners' rules while the socket is down (the state lives in Utils, shared by all screens). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectionStatusRulesTest {

    /**
     * A bare activity with the app theme and a CoordinatorLayout as its content, so the receiver's
     * snackbars have a layout to attach to.
     */
    class Screen : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(CoordinatorLayout(this))
        }
    }

    @Test
    fun networkBackWhileTheSocketIsDownShowsReconnectingAndNoNetworkShowsNoReconnecting() {
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // The CoordinatorLayout set in Screen.onCreate; the receiver is given this view to show
        // its bars on.
        val view = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val receiver = ConnectivityBroadcastReceiver(view, null)
        val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        try {
            // The broadcast with no network comes first, so the Wi-Fi broadcast after it reads as
            // the network coming back while the socket is still down.
            Utils.areSocketsConnected = false
            network.setActiveNetworkInfo(null)
            receiver.onReceive(app, change)
            // Arguments: detailed state CONNECTED, type Wi-Fi, subtype 0, available, state
            // CONNECTED; the receiver sees an active, connected network.
            network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            receiver.onReceive(app, change)
            // snackbars idles the main looper 500 ms first, so the bar the reconnecting one
            // replaced has slid away and only one text is left.
            assertEquals(listOf(app.getString(R.string.network_trying_to_reconnect_main_snackbar)), snackbars(screen))
            assertTrue(Utils.isTryingToReconnectSnackbarDisplayed)

            // A socket drop without a network keeps the red bar: no reconnecting bar, none to show again
            Utils.isTryingToReconnectSnackbarDisplayed = false
            network.setActiveNetworkInfo(null)
            // With no active network the call returns null and leaves the flag false.
            assertNull(Utils.showTryingToReconnectStatus(app, view, true, null))
            assertFalse(Utils.isTryingToReconnectSnackbarDisplayed)
        } finally {
            // The flags and the receiver's lost-connection record are static, so they are put back
            // even when an assertion fails.
            Utils.areSocketsConnected = true
            Utils.isTryingToReconnectSnackbarDisplayed = false
            ConnectivityBroadcastReceiver.connectionWasLost(false)
        }
    }
}
