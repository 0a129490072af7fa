/*
 * Gives the settings and fingerprint tests shared screen steps on top of AppTest, whose idleUntil
 * waits while pumping the main looper. Each step either pumps the main looper after acting or
 * waits until the result shows, so the next assertion sees it. Tests call fresh first, typeLogin
 * returns the login screen for later waits, shown and awaitAlert wait for a dialog by tag or by
 * message, and laidOut and row give real child views of a list.
 */
package com.torvetro.messenger.settings

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.ajalt.reprint.core.Reprint
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.ui.app.SettingsFragment
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.main.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What the settings and fingerprint tests do on the app's screens. */
abstract class JobScreens : AppTest() {

    /** The app starts cleared (TestMessengerApp); the fingerprint stand-in keeps its device across tests. */
    fun fresh() {
        // The privacy dialog is marked as seen so it does not open over the screens under test,
        // and the device is reset to having no fingerprint hardware.
        StaticPreferences.hasSeenPrivacyDialog = true
        Reprint.setDeviceForTest(false, false)
    }

    /** Types the credentials on a new login screen and taps the button. */
    fun typeLogin(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username_text).setText(username)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        // No looper pump follows the tap; callers wait for the outcome themselves.
        login.findViewById<View>(R.id.login_btn).performClick()
        return login
    }

    fun openSettings(home: HomeActivity): SettingsFragment {
        // Setting selectedItemId runs the navigation listener as a tap would, and the settings
        // fragment then shows its view.
        home.findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.home_nav_settings
        idleUntil { home.supportFragmentManager.findFragmentByTag("settings")?.view != null }
        return home.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
    }

    fun <T : DialogFragment> shown(activity: AppCompatActivity, tag: String): T {
        // Fragment transactions do not finish at once, so this waits until the tagged fragment has
        // a view; the cast is unchecked, so a wrong T fails where the caller uses the result.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    fun awaitAlert(message: String, seconds: Long = 10): AlertDialog {
        idleUntil(seconds) {
            // The dialog must be showing and have exactly this message, so an earlier alert with
            // other text does not end the wait.
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message?.toString() == message } == true
        }
        // The default limit is 10 seconds, and the dialog returned is the one that ended the wait.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    fun AlertDialog.press(button: Int) {
        // The looper pump runs the work posted by the button, such as dismissal and the next
        // screen's start.
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun View.click() {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays a list out as a phone screen would, so that its rows exist. */
    fun RecyclerView.laidOut(): RecyclerView {
        // Waits for at least two items, then measures and lays out at a fixed 1080 by 1920 so the
        // RecyclerView creates child views for the rows that fit.
        idleUntil { (adapter?.itemCount ?: 0) > 1 }
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return this
    }

    /**
     * Only laid-out children are searched, so a row below the 1920 px height is not found, and
     * first throws NoSuchElementException when no row has the name.
     */
    fun RecyclerView.row(name: String): View = laidOut().let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.recipient_name)?.text?.toString() == name }
    }
}
