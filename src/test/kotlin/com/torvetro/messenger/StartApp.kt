package com.torvetro.messenger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): the stand-in server, then the app as a phone starts it, MessengerApp and the
 * launcher activity the manifest declares; follows the screens it opens, then prints the screen it
 * reaches and what that screen shows. Run alone: mvn test -Dtest=StartApp
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = Robolectric.buildActivity(activityClass(launch.component!!.className), launch).setup().get()
        // The walk stops after 30 quiet rounds in a row, about 3 seconds times timeScale with no
        // new screen. Each new screen resets the count.
        var quiet = 0
        while (quiet < 30) {
            Thread.sleep(100L * timeScale)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Taking the intent removes it, so each start is followed once.
            val next = shadowOf(screen).nextStartedActivity
            if (next == null) { quiet++; continue }
            quiet = 0
            // The earlier screen is not paused or stopped here, unlike in follow.
            screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        }
        println("Stand-in server: messenger ${server.messengerUrl}, records ${server.skedulaUrl}")
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        // Only the newest dialog is printed, and only while it shows.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>

    private fun texts(view: View): List<String> = when {
        // Gone and invisible views are skipped together with all their children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
