/*
 * Checks the launch and login rules one call at a time: a JDK HttpServer on a free local port
 * answers every path with whatever status and body the test last set, and NetworkProvider's
 * Retrofit is pointed at it. Each case sets those two fields, makes one call through LaunchService
 * or LoginNetworkHandler, and drives the main looper until a callback or listener records where
 * the call went. The Presenter double counts failures and collects error messages, so the checks
 * show what IOCallback's default handling passes to a screen. The server is stopped after each
 * test, and one test stops it early to get a refused connection.
 */
package com.torvetro.messenger.launch

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.chibatching.kotpref.Kotpref
import com.sun.net.httpserver.HttpServer
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.network.NetworkProvider
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LaunchService
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.launch.LoginNetworkHandler
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.utils.SkedulaService
import com.torvetro.messenger.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Response
import java.io.IOException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The rules the launch and login jobs rest on, without MessengerApp (no ObjectBox): version
 * numbers, the 30-minute expiry rule, how a call's outcome is routed by status code, how the
 * session check routes the launch, and the roles read from the profile. Calls go through the app's
 * own Retrofit (NetworkProvider) to a local server answering what each case sets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LaunchRulesTest {

    /**
     * Volatile because the server thread reads these while the test thread sets them before each
     * call.
     */
    @Volatile private var status = 200
    @Volatile private var body = "{}"
    private lateinit var server: HttpServer
    private lateinit var service: LaunchService
    private lateinit var handler: LoginNetworkHandler

    @Before
    fun setUp() {
        Kotpref.init(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port; the base URL is built from the port actually
        // bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler for every path, so any endpoint gets the same answer.
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length is the body's byte count, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val retrofit = NetworkProvider.create("http://127.0.0.1:${server.address.port}/")
        service = retrofit.create(LaunchService::class.java)
        // The handler and the service share one Retrofit, so both talk to the local server.
        handler = LoginNetworkHandler(service, retrofit.create(SkedulaService::class.java))
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun versionNumbersAreTheDottedParts() {
        assertEquals(listOf(2, 10, 3), Utils.getVersionNumbers("2.10.3"))
        assertEquals(listOf(7), Utils.getVersionNumbers("7"))
        // A version is split on dots: "2.10.3" gives 2, 10, 3, and an empty string or an empty
        // part between two dots gives 0.
        assertEquals(listOf(0), Utils.getVersionNumbers(""))
        assertEquals(listOf(1, 0, 2), Utils.getVersionNumbers("1..2"))
    }

    @Test
    fun sessionsWithinThirtyMinutesOfExpiryCountAsExpired() {
        // The expiry counts as reached once it is under 30 minutes away: 32 minutes out is fine,
        // 28 is not, a past date is, and an unreadable date counts too.
        assertFalse(Utils.thirtyMinutesBeforeExpiration(inMinutes(120)))
        assertFalse(Utils.thirtyMinutesBeforeExpiration(inMinutes(32)))
        assertTrue(Utils.thirtyMinutesBeforeExpiration(inMinutes(28)))
        assertTrue(Utils.thirtyMinutesBeforeExpiration(inMinutes(-5)))
        assertTrue(Utils.thirtyMinutesBeforeExpiration("not a date"))

        // Other screens go back to the launch screen; the launch and login screens stay.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An active session with two hours left starts nothing.
        Utils.startLaunchActivityIfAuthExpired(TokenStatusModel(true, inMinutes(120)), screen)
        assertNull(shadowOf(screen).nextStartedActivity)
        // Under 30 minutes left, or an inactive session, each send a plain screen to
        // LaunchActivity.
        for (expired in listOf(TokenStatusModel(true, inMinutes(10)), TokenStatusModel(false, inMinutes(120)))) {
            Utils.startLaunchActivityIfAuthExpired(expired, screen)
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(LaunchActivity::class.java.name, next.component!!.className)
            assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).get()
        // The login screen stays where it is even for an inactive session whose date has passed.
        Utils.startLaunchActivityIfAuthExpired(TokenStatusModel(false, inMinutes(-5)), login)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun callOutcomesFollowTheStatusCode() {
        // Each Outcome is the callback that ran, the messages given to the presenter, and how many
        // failures it counted.
        assertEquals(Outcome("success", emptyList(), 0), call(200, status(true, 120)))
        // On a 401 the message is taken from the body's "message" field.
        assertEquals(Outcome("unauthenticated", listOf("Sign in again"), 1), call(401, """{"message":"Sign in again"}"""))
        assertEquals(Outcome("clientError", listOf("No such session"), 1), call(404, """{"message":"No such session"}"""))
        // Without a message in the body, the status line's text is shown.
        assertEquals(Outcome("serverError", listOf("Service Unavailable"), 1), call(503, "down"))
        // The launch screen shows no client errors, but still hears of the failure.
        assertEquals(Outcome("clientError", emptyList(), 1), call(403, """{"message":"Expired"}""", LaunchActivity()))

        server.stop(0)
        // With the server stopped the connection is refused; the message text depends on the
        // platform, so only the count of messages is checked.
        val refused = call(200, "{}")
        assertEquals(listOf("networkError", 1, 1), listOf(refused.name, refused.messages.size, refused.failures))
        // A cancelled call (a presenter stopping) reports its error but leaves the screen as it is.
        assertEquals(Outcome("networkError", listOf("Canceled"), 0), call(200, "{}", cancel = true))
    }

    @Test
    fun sessionStatusChoosesHomeReLoginOrLogout() {
        UserPrefs.authToken = "Bearer token"
        // A 200 is read from its body: active with more than 30 minutes left, otherwise expired.
        assertEquals("active", sessionCheck(200, status(true, 120)))
        assertEquals("expired", sessionCheck(200, status(true, 10)))
        assertEquals("expired", sessionCheck(200, status(false, 120)))
        // A 403 also counts as expired, while other errors, such as 404 or 500, lead to logout.
        assertEquals("expired", sessionCheck(403, """{"message":"Your session has expired"}"""))
        assertEquals("logout", sessionCheck(404, """{"message":"Not found"}"""))
        assertEquals("logout", sessionCheck(500, """{"message":"Broken"}"""))
    }

    @Test
    fun profileRolesSetTheUserType() {
        // Roles paired with the expected type and alsoAdmin: teacher outranks schoolAdmin but
        // keeps alsoAdmin, superAdmin outranks teacher without it.
        val cases = listOf(
            """{"teacher":true,"schoolAdmin":true}""" to (UserPrefs.UserType.TEACHER to true),
            """{"schoolAdmin":true}""" to (UserPrefs.UserType.ADMIN to false),
            """{"superAdmin":true,"teacher":true}""" to (UserPrefs.UserType.SUPERADMIN to false),
            """{"parent":true}""" to (UserPrefs.UserType.PARENT to false),
            """{"student":true}""" to (UserPrefs.UserType.STUDENT to false))
        for ((roles, expected) in cases) {
            // Cleared each round so no earlier type carries over.
            UserPrefs.clear()
            status = 200
            body = """{"firstName":"Ana","lastName":"Lee","userId":101,"schoolId":"25Q425","roles":$roles}"""
            var done = false
            // A fresh listener each round; only onProfileSuccess sets done.
            handler.listener = object : LoginNetworkHandler.LoginEventListener() {
                override fun onProfileSuccess() { done = true }
            }
            handler.getUserProfileData(Presenter(Any()))
            idleUntil { done }
            // The roles JSON is the assertion message, naming the case that failed.
            assertEquals(roles, expected, UserPrefs.userType to UserPrefs.alsoAdmin)
        }
        // The last round also shows the id, names and school id read from the profile.
        assertEquals(listOf<Any>(101L, "Ana", "Lee", "25Q425"),
            listOf(UserPrefs.userId, UserPrefs.userFirstName, UserPrefs.userLastName, UserPrefs.retrievedSchoolId))
    }

    private data class Outcome(val name: String, val messages: List<Any?>, val failures: Int)

    /**
     * BasePresenter requires a view and a call; the call is left null since calls are made here
     * directly.
     */
    private class Presenter(override var view: Any) : BasePresenter<Any> {
        override var call: IOCall<*>? = null
        val messages = mutableListOf<Any?>()
        var failures = 0
        /**
         * Each failure the callback reports to the screen is counted.
         */
        override fun updateUIOnCallFailure() { failures++ }
        /**
         * Only obj, the message, is kept.
         */
        override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) { messages.add(obj) }
    }

    /** Makes one session-status call answered with [code] and [text]; tells which callback ran. */
    private fun call(code: Int, text: String, view: Any = Any(), cancel: Boolean = false): Outcome {
        // Set before enqueue, because the server thread reads them when the request comes in.
        status = code
        body = text
        val presenter = Presenter(view)
        var name: String? = null
        // Each override first records its name, then calls super, so the default handling still
        // reaches the presenter.
        val callback = object : IOCallback<TokenStatusModel>() {
            override fun success(response: Response<TokenStatusModel>) { name = "success" }
            override fun unauthenticated(response: Response<*>, presenter: BasePresenter<*>) {
                name = "unauthenticated"
                super.unauthenticated(response, presenter)
            }
            override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                name = "clientError"
                super.clientError(response, presenter)
            }
            override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                name = "serverError"
                super.serverError(response, presenter)
            }
            override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                name = "networkError"
                super.networkError(e, presenter)
            }
            override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                name = "unexpectedError"
                super.unexpectedError(t, presenter)
            }
        }
        val call = service.getTokenStatus("Bearer token")
        // Cancelling before enqueue makes the call fail with an IOException "Canceled", which is
        // routed to networkError.
        if (cancel) call.cancel()
        call.enqueue(callback, presenter)
        // The looper is drained until a callback has run, since the outcome may be posted to the
        // main thread.
        idleUntil { name != null }
        return Outcome(name!!, presenter.messages, presenter.failures)
    }

    /** Runs the launch's session check answered with [code] and [text]; tells where it leads. */
    private fun sessionCheck(code: Int, text: String): String {
        status = code
        body = text
        var result: String? = null
        handler.listener = object : LoginNetworkHandler.LoginEventListener() {
            override fun onProfileSuccess() {}
            override fun notifyActive() { result = "active" }
            override fun notifyExpired() { result = "expired" }
            override fun logout() { result = "logout" }
        }
        // The outcome arrives through one of the three listener methods below.
        handler.checkAuthStatus(Presenter(Any()))
        idleUntil { result != null }
        return result!!
    }

    private fun status(active: Boolean, minutes: Int) =
        """{"sessionIsActive":$active,"sessionExpirationDate":"${inMinutes(minutes)}"}"""

    /** A date [minutes] from now as the server writes it (read by the app as local time). */
    private fun inMinutes(minutes: Int): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(Date(System.currentTimeMillis() + minutes * 60_000L))

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after ten seconds, draining the main looper and sleeping 20 ms between checks,
        // and fails with an AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
