package com.torvetro.messenger.background

import android.content.Intent
import android.os.Looper
import android.view.View
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import cat.ereza.customactivityoncrash.provider.CaocInitProvider
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.ui.launch.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** A crash on a screen: CustomActivityOnCrash, as MessengerApp sets it up, starts the app again at LaunchActivity. */
class CrashRestartTest : AppTest() {

    @Test
    fun crashOnAScreenRestartsTheAppAtLaunch() {
        val app = RuntimeEnvironment.getApplication()
        // Kept to put back, as the library replaces the process-wide handler.
        val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
        // A device creates the library's provider (its manifest entry) before the app starts
        Robolectric.setupContentProvider(CaocInitProvider::class.java, "${app.packageName}.customactivityoncrashinitprovider")
        try {
            exitFails {
                val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
                // The SecurityException is the blocked System.exit, so reaching it means the
                // handler ran to its end.
                assertThrows(SecurityException::class.java) {
                    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("crash"))
                }
                assertTrue(launch.isFinishing)

                // Robolectric only records started activities; the test builds the error screen
                // from that intent itself.
                val error = Robolectric.buildActivity(DefaultErrorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                assertThrows(SecurityException::class.java) {
                    // Restart ends the process too; its intent is recorded before the exit throws.
                    error.findViewById<View>(cat.ereza.customactivityoncrash.R.id.customactivityoncrash_error_activity_restart_button).performClick()
                }
                val restart = shadowOf(error).nextStartedActivity
                assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
                assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            }
        } finally {
            // Put back so crashes in later tests do not go through the library.
            Thread.setDefaultUncaughtExceptionHandler(handlerBefore)
        }
    }

    /** Runs [block] with System.exit failing: the library ends the process once it has started its screen. */
    @Suppress("DEPRECATION")
    private fun exitFails(block: () -> Unit) {
        System.setSecurityManager(object : SecurityManager() {
            // Nullable parameters: a Kotlin null check would load a class inside the permission check
            override fun checkPermission(perm: Permission?) {}
            override fun checkPermission(perm: Permission?, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            block()
        } finally {
            // Cleared even when block fails, so later tests can exit normally.
            System.setSecurityManager(null)
        }
    }
}
