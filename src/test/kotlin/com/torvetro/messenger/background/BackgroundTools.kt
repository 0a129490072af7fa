package com.torvetro.messenger.background

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.corundumstudio.socketio.SocketIOServer
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.signedInServer
import com.torvetro.messenger.unopenedBoxStore
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.service.AsyncBroadcastReceiver
import com.torvetro.messenger.stubserver.StubServer
import com.torvetro.messenger.stubserver.User
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.utils.Utils
import io.socket.client.Socket
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.applicationContext
import org.koin.standalone.StandAloneContext
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.time.Duration

/**
 * Reads a private field by reflection; the name must match the declared field exactly, or
 * getDeclaredField throws NoSuchFieldException.
 */
private fun SocketControl.field(name: String): Any? =
    SocketControl::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The socket is open to the server. */
val SocketControl.connected get() = (field("socket") as Socket).connected()

/** The server took the socket's user:register. */
val SocketControl.registered get() = field("isRegistered") as Boolean

/** How many listeners the socket holds for [event]. */
fun SocketControl.listeners(event: String) = (field("socket") as Socket).listeners(event).size

/** The server drops every socket, as a lost connection does. */
fun StubServer.dropSockets() {
    // Walks two private fields, socket and then its server; the !! makes a null on the way fail
    // here rather than later as a cast.
    fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    (field("socket").field("server") as SocketIOServer).allClients.forEach { it.disconnect() }
}

/** [username] logs in (on a device without fingerprint hardware); gives Home once its socket is signed in. */
fun AppTest.home(username: String, password: String): HomeActivity {
    // Set before logIn, so the login path sees this device from its start.
    Reprint.setDeviceForTest(false, false)
    val home = logIn(username, password) as HomeActivity
    // Home is given back only once registered, so callers can use the socket at once.
    idleUntil { home.socketControl.registered }
    return home
}

/** The texts of the snackbars [activity] shows, once those being replaced have slid away. */
fun snackbars(activity: Activity): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    // Only shown views count: a snackbar still in the tree but dismissed is left out.
    return views(activity.window.decorView).filter { it.id == R.id.snackbar_text && it.isShown }
        .map { (it as TextView).text.toString() }
}

/**
 * Depth first: the view itself, then each child's subtree in child order.
 */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/**
 * What MessengerApp sets up for the socket, short of the store (ObjectBox has no Arm library): a
 * stand-in server of its own, [username] signed in on it, a SocketControl with a store that the
 * socket paths never open, and Koin serving it to screens and the push service.
 */
class SocketHarness(app: Application, username: String) : Closeable {
    val server: StubServer
    val user: User
    val control: SocketControl

    init {
        // A server of its own per harness, so one test's state does not reach the next.
        server = signedInServer(app, username, "t11", 600)
        user = server.state.user(username)!!
        // These flags are static in Utils and shared by all screens; reset so a test starts with
        // no bar counted as shown.
        Utils.isSocketConnectionRetryDisplayed = false
        Utils.isTryingToReconnectSnackbarDisplayed = false
        control = SocketControl(unopenedBoxStore())
        app.startKoin(app, listOf(applicationContext {
            // The one control built above, so screens, the service and the test all act on the
            // same socket.
            bean { control }
            bean { AsyncBroadcastReceiver() }
        }))
    }

    override fun close() {
        // Logged out first, while Koin still serves the control and the server is still up.
        control.logOutSocket()
        StandAloneContext.closeKoin()
        server.stop()
        Thread.sleep(300)
        // Utils goes back to the connected state the other tests start from.
        Utils.areSocketsConnected = true
        Utils.isSocketConnectionRetryDisplayed = false
        Utils.isTryingToReconnectSnackbarDisplayed = false
    }
}

/** A screen as every BaseActivity is one, counting the data pulls asked of it. */
class Screen : BaseActivity<BasePresenter<Any>>() {
    @Volatile var pulled = 0

    override val presenter: BasePresenter<Any> = object : BasePresenter<Any> {
        override var call: IOCall<*>? = null
        // The activity itself, not this presenter object.
        override var view: Any = this@Screen
        override fun updateUIOnCallFailure() {}
        override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // A CoordinatorLayout as content gives snackbars a parent to attach to.
        setContentView(CoordinatorLayout(this))
    }

    override fun pullDataAfterDisconnection() {
        pulled++
    }
}
