package com.torvetro.messenger

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.torvetro.messenger.ui.launch.LoginActivity
import org.junit.Assume.assumeTrue
import org.junit.ClassRule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** How many times slower than a native run this JVM is (../shared/x86-tests sets it): waits on real time take it. */
val timeScale: Int = Integer.getInteger("test.timeScale", 1)

/** Runs the main looper until [done] holds, for [seconds] times [timeScale] (network answers and timers run on other threads). */
fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
    // nanoTime is monotonic, so a change to the wall clock does not move the deadline. With 10
    // seconds and timeScale 3 the wait lasts 30 seconds.
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds * timeScale)
    while (true) {
        // Runs work posted to the main looper, such as network callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done is checked once more after the last idle, so a result that arrives late still
        // counts before the timeout.
        check(System.nanoTime() < end) { "timed out" }
        // Leaves time for network and timer threads to post their answers.
        Thread.sleep(50)
    }
}

/** Tests that start MessengerApp against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessengerApp::class)
abstract class AppTest {

    val server get() = TestMessengerApp.server

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean) = waitUntil(seconds, done)

    /**
     * Waits for [from] to start another activity and starts it as the system does: the new screen
     * comes to the front, then [from] is stopped (and destroyed if it finished).
     */
    fun <T : Activity> follow(from: Activity, type: Class<T>, seconds: Long = 10): T {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each start is followed only once.
        idleUntil(seconds) { next = shadowOf(from).nextStartedActivity; next != null }
        // If another screen was started, the check fails and names it.
        check(next!!.component!!.className == type.name) { "started ${next!!.component}" }
        val controller = Robolectric.buildActivity(type, next).setup()
        // The controller is kept so that back can bring this activity to the front again.
        controllers[controller.get()] = controller
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(from)
        instrumentation.callActivityOnStop(from)
        if (from.isFinishing) instrumentation.callActivityOnDestroy(from)
        return controller.get()
    }

    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    /**
     * Waits for [from] to finish; then [to], which [follow] left stopped, comes back to the front as
     * the system brings it, and [from] is stopped (its answers still arrive, as before it is destroyed).
     */
    fun back(from: Activity, to: Activity) {
        idleUntil { from.isFinishing }
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(from)
        // restart and resume run between the pause and the stop of from, the order the system
        // uses.
        controllers.getValue(to).restart().resume()
        instrumentation.callActivityOnStop(from)
    }

    /** Logs in on LoginActivity as a user does; returns the screen the app opens next. */
    fun logIn(username: String, password: String): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username_text).setText(username)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        login.findViewById<View>(R.id.login_btn).performClick()
        // peek leaves the intent in place for follow to take.
        idleUntil(20) { shadowOf(login).peekNextStartedActivity() != null }
        @Suppress("UNCHECKED_CAST")
        return follow(login, Class.forName(shadowOf(login).peekNextStartedActivity().component!!.className) as Class<Activity>)
    }

    companion object {
        /**
         * ObjectBox serves its JVM native library for Linux x86-64 only; every test that starts
         * MessengerApp opens the store. Robolectric creates the app before @Before, so the
         * assumption is a class rule.
         */
        @ClassRule
        @JvmField
        val objectBoxNative = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    // "amd64" is the JVM's name for x86-64. On any other arch the tests are
                    // skipped, not failed.
                    assumeTrue("ObjectBox has no native library for ${System.getProperty("os.arch")}",
                        System.getProperty("os.arch") == "amd64")
                    base.evaluate()
                }
            }
        }
    }
}
