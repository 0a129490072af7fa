/*
 * Runs the socket and connectivity jobs through AppTest's Home login. Background and foreground
 * are driven by sending events to ProcessLifecycleOwner's LifecycleRegistry; network loss by
 * setting the ConnectivityManager shadow and sending real CONNECTIVITY_ACTION broadcasts.
 * postedElsewhere changes the stub server without notifying the device, so the new text can reach
 * Home's list only by a fresh pull; listed reads that list from the channel fragment. Waits are
 * stretched by timeScale.
 */
package com.torvetro.messenger.background

import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.timeScale
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.channels.ChannelsAdapter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The socket and connection jobs as MessengerApp and Home run them. */
class SocketTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Cast to LifecycleRegistry so the test can send lifecycle events itself.
     */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /** The last messages Home's conversation list holds. */
    private fun listed(home: HomeActivity) =
        (home.supportFragmentManager.findFragmentByTag("channel")?.view?.findViewById<RecyclerView>(R.id.recycler)
            ?.adapter as? ChannelsAdapter)?.channels.orEmpty().map { it.lastMessageContent }

    /** Maria posts [text] to David from another device (hers gets no event); taken back after [block]. */
    private fun postedElsewhere(text: String, block: () -> Unit) {
        val state = server.state
        // The Maria–David conversation in the stub server.
        val channel = synchronized(state) { state.channels.single { it.id == 14L } }
        // toMap copies lastRead, so the saved value survives the post changing the live map.
        val (updatedAt, lastRead) = synchronized(state) { channel.updatedAt to channel.lastRead.toMap() }
        // Returns the new message so finally can remove it again.
        val message = state.post(channel, text, state.user("maria.ortiz")!!.id)
        try {
            block()
        } finally {
            // Undoes the post: message, update time and read marks, so later tests see the channel
            // as before.
            synchronized(state) {
                channel.messages.remove(message)
                channel.updatedAt = updatedAt
                channel.lastRead.clear()
                channel.lastRead.putAll(lastRead)
            }
        }
    }

    @Test
    fun backgroundLogsTheSocketOutAfterTheMinuteAndForegroundSignsItBackIn() {
        val home = home("maria.ortiz", "admin-pass")
        val socket = home.socketControl
        // The list must be loaded before timing starts, or a later pull could not be told from the
        // first.
        idleUntil { listed(home).isNotEmpty() }
        // The minute made 1.5 s (times the JVM's slowness); MessengerApp reads it each time the app goes to the background
        MessengerApp::class.java.getDeclaredField("TIMER_LENGTH_DISCONNECTION").apply { isAccessible = true }.setLong(app, 1500L * timeScale)

        // Back within the minute: the logout is called off
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Foreground again well inside the 1.5 s window.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // 40 checks of 50 ms span 2000 ms × timeScale, past the 1500 ms × timeScale window, so a
        // logout left pending would show here.
        repeat(40) {
            assertTrue(socket.registered)
            Thread.sleep(50L * timeScale)
        }

        // Stays in the background this time, so the logout fires.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        idleUntil { !socket.connected && !socket.registered }
        // Posted while the socket is out, so only the pull on foreground can bring it.
        postedElsewhere("Sent while away") {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            val seen = mutableSetOf<String>()
            // seen accumulates, since the green bar may come and go between two polls.
            idleUntil {
                seen += snackbars(home)
                socket.registered && app.getString(R.string.network_connectivity_socket_ok) in seen && "Sent while away" in listed(home)
            }
        }
    }

    @Test
    fun lostConnectionShowsTheRedBarAndItsReturnTheGreenOneAndPullsTheList() {
        val home = home("maria.ortiz", "admin-pass")
        idleUntil { listed(home).isNotEmpty() }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The real active network, kept to be put back below.
        val online = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        postedElsewhere("Sent while offline") {
            network.setActiveNetworkInfo(null)
            // Goes through the app's own registered receiver, not a hand-made one.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // The red bar shows at once after the loss.
            assertTrue(app.getString(R.string.network_connectivity_lost_main_snackbar) in snackbars(home))

            network.setActiveNetworkInfo(online)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            val seen = mutableSetOf<String>()
            // Both the green bar and the pulled message must show before the block ends.
            idleUntil {
                seen += snackbars(home)
                app.getString(R.string.network_connectivity_ok_snackbar) in seen && "Sent while offline" in listed(home)
            }
        }
    }
}
