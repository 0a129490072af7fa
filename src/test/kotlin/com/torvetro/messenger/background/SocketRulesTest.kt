package com.torvetro.messenger.background

import android.app.Application
import android.view.View
import com.torvetro.messenger.R
import com.torvetro.messenger.waitUntil
import com.torvetro.messenger.utils.Utils
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * SocketControl's reconnection rules, on the screen in front: a dropped socket is retried under a
 * reconnecting bar, and its return pulls the screen's data again; a logout is not retried; after the
 * retries run out, a bar offers Retry on every screen, the next one if none is open.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reconnecting = app.getString(R.string.network_trying_to_reconnect_main_snackbar)
    private val connected = app.getString(R.string.network_connectivity_socket_ok)

    @Test
    fun droppedSocketIsRetriedAndPullsDataAgainButALogoutStaysOut() = SocketHarness(app, "maria.ortiz").use { h ->
        h.control.turnOnSocket()
        waitUntil { h.control.registered }
        // Built after registration, so it is the screen in front when the drop comes.
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // A drop within the 3-second window of the sign-in would leave the retry's sign-in unsent
        Thread.sleep(3000)

        h.server.dropSockets()
        // Bars replace each other, so each look adds to a set; the reconnecting bar may be gone
        // before the connected one is seen.
        val seen = mutableSetOf<String>()
        waitUntil { seen += snackbars(screen); reconnecting in seen && connected in seen && screen.pulled == 1 }
        assertTrue(h.control.connected)
        // The retry turned the socket off and on: each event has one listener again
        waitUntil { h.control.registered }
        // Exactly one each: turning off and on again must not add a second listener, which would
        // run each event twice.
        assertEquals(listOf(1, 1), listOf("new:channel:messages", "update:channel:message:read:success").map { h.control.listeners(it) })

        h.control.logOutSocket()
        waitUntil { !h.control.connected }
        // Time for a retry to happen if one were scheduled; the assertion then sees none.
        Thread.sleep(1500)
        assertFalse(h.control.connected || Utils.isTryingToReconnectSnackbarDisplayed)
    }

    @Test
    fun logoutThatRemovesThePushTokenStaysOutUntilTheNextSignIn() = SocketHarness(app, "maria.ortiz").use { h ->
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        h.control.turnOnSocket()
        waitUntil { h.control.registered }

        // As Home's logout does
        h.control.deleteFirebaseToken(true)
        waitUntil { !h.control.connected }
        // Past the 3-second window of the first sign-in
        Thread.sleep(3000)
        // Utils.areSocketsConnected must also stay false, as other screens read it.
        assertFalse(h.control.connected || h.control.registered || Utils.areSocketsConnected)
        // As Home does after the next login
        h.control.registerSocketAuth()
        waitUntil { h.control.registered }
    }

    @Test
    fun retriesRunningOutWithNoScreenLeaveTheRetryBarToTheNextScreen() = SocketHarness(app, "maria.ortiz").use { h ->
        assertNull(h.control.showRetryConnectionSnackbar())
        val next = Robolectric.buildActivity(Screen::class.java).setup().get()
        assertTrue("Couldn't connect to the internet" in snackbars(next))
    }

    @Test
    fun retryBarShowsOnTheNextScreenAndRetryReconnects() = SocketHarness(app, "maria.ortiz").use { h ->
        h.control.turnOnSocket()
        waitUntil { h.control.registered }
        // A first screen in front while the bar is raised; the check is on a screen opened after.
        Robolectric.buildActivity(Screen::class.java).setup()
        // As the schedule does after its last attempt
        h.control.showRetryConnectionSnackbar()

        val next = Robolectric.buildActivity(Screen::class.java).setup().get()
        assertTrue("Couldn't connect to the internet" in snackbars(next))
        // Exactly one action button: the bar's Retry.
        views(next.window.decorView).single { it.id == R.id.snackbar_action }.performClick()
        // Cleared on the tap, so later screens do not show the bar again.
        assertFalse(Utils.isSocketConnectionRetryDisplayed)
        val seen = mutableSetOf<String>()
        waitUntil { seen += snackbars(next); reconnecting in seen && connected in seen && next.pulled == 1 }
    }
}
