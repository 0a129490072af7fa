package com.torvetro.messenger

import android.app.Application
import com.chibatching.kotpref.Kotpref
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.stubserver.MsgSession
import com.torvetro.messenger.stubserver.StubServer
import io.objectbox.BoxStore
import java.time.Instant

// For rule tests that do not start MessengerApp, so that they run where ObjectBox has no native library.

/**
 * A BoxStore that was never opened: SocketControl and the presenters take one, and the paths these
 * tests take never touch it.
 */
fun unopenedBoxStore(): BoxStore {
    // allocateInstance makes the object without running a constructor, so no store opens and no
    // native library loads. All its fields keep their default values.
    val field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
    return (field.get(null) as sun.misc.Unsafe).allocateInstance(BoxStore::class.java) as BoxStore
}

/**
 * A stand-in server of the test's own (its https side on a free port), [username] signed in on its
 * messenger API at school 25Q425 under [token] for [seconds], and the app's settings pointing at it.
 */
fun signedInServer(app: Application, username: String, token: String, seconds: Long = 86400): StubServer {
    // Port 0 lets the system choose a free port. The property is cleared in finally, even if start
    // throws, so later servers do not inherit it.
    System.setProperty("stub.httpsPort", "0")
    val server = try { StubServer().start() } finally { System.clearProperty("stub.httpsPort") }
    // The server's threads read this state, so it is changed under its lock.
    synchronized(server.state) {
        server.state.msgSessions[token] = MsgSession(server.state.user(username)!!, "25Q425", Instant.now().plusSeconds(seconds))
    }
    Kotpref.init(app)
    StaticPreferences.baseUrlMessenger = server.messengerUrl
    // The token is stored with its "Bearer " prefix, the form the auth header takes.
    UserPrefs.authToken = "Bearer $token"
    return server
}
