/*
 * Robolectric tests that drive the Settings screen, the school switch and the after-chat feedback
 * prompt through real view clicks and dialogs. Each test calls fresh() first, signs a user in
 * against the test server with the JobScreens helpers, then checks the outcome in UserPrefs,
 * StaticPreferences, the ObjectBox channel box, toasts, started activities or the feedback the
 * server recorded. Fingerprint flows depend on call order with the Reprint test calls.
 * setDeviceForTest picks the device before a scan is asked for. finishScanForTest is called only
 * after the confirm dialog is shown, since it does nothing while no scan runs and posts its result
 * to the main looper.
 */
package com.torvetro.messenger.settings

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.ajalt.reprint.core.AuthenticationFailureReason.LOCKED_OUT
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.FeedbackPromptDialogFragment
import com.torvetro.messenger.ui.app.FeedbackTextDialogFragment
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.launch.FingerprintDialogFragment
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.launch.schoolslist.PasswordDialogFragment
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListActivity
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.channels.ChannelsFragment
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The jobs started from Settings and the feedback prompt after a chat, on the stand-in server. */
class SettingsJobsTest : JobScreens() {

    @Test
    fun settingsShowTheUserTheSchoolAndTheVersion() {
        fresh()
        val home = logIn("maria.ortiz", "admin-pass") as HomeActivity
        // The screen is read only once the school name has arrived, because the school line is
        // checked below.
        idleUntil { UserPrefs.currentSchoolName.isNotEmpty() }
        val view = openSettings(home).requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("Maria Ortiz", text(R.id.username_text))
        assertEquals("Admin", text(R.id.user_type_text))
        assertEquals("maria.ortiz", text(R.id.email))
        // The school line joins the school name and its id in parentheses.
        assertEquals("Bayside High School (25Q425)", text(R.id.current_school_text))
        assertEquals("1.0.0", text(R.id.version_text))
        assertEquals("1", text(R.id.build_text))
        // She has one school: nothing to change to
        assertEquals(View.GONE, view.findViewById<View>(R.id.change_schools_btn).visibility)
    }

    @Test
    fun pushNotificationsOnAndOff() {
        fresh()
        val home = logIn("ana.lee", "parent-pass") as HomeActivity
        val push = openSettings(home).requireView().findViewById<CompoundButton>(R.id.switch_push_enabled)
        val turnOn = "Turn on push notifications? You will no longer get text messages."
        // Every click on the switch asks first. Cancel must leave both the switch and
        // UserPrefs.pushEnabled off, and only OK changes them.
        push.click()
        awaitAlert(turnOn).press(BUTTON_NEGATIVE)
        assertFalse(push.isChecked || UserPrefs.pushEnabled)
        push.click()
        awaitAlert(turnOn).press(BUTTON_POSITIVE)
        assertTrue(push.isChecked && UserPrefs.pushEnabled)
        // Turning it off asks a different question, so the alert is matched by its new text.
        push.click()
        awaitAlert("Turn off push notifications?").press(BUTTON_POSITIVE)
        assertFalse(UserPrefs.pushEnabled)
    }

    @Test
    fun fingerprintLoginOnAndOffInSettings() {
        fresh()
        // The device has a sensor and an enrolled finger before sign-in. Declining the offer that
        // follows leaves useFingerprint null, neither "true" nor "false".
        Reprint.setDeviceForTest(true, true)
        val login = typeLogin("maria.ortiz", "admin-pass")
        awaitAlert("Use your fingerprint to sign in next time?").press(BUTTON_NEGATIVE)
        val home = follow(login, HomeActivity::class.java)
        assertNull(StaticPreferences.useFingerprint)
        val switch = openSettings(home).requireView().findViewById<CompoundButton>(R.id.switch_settings_change_fingerprint)
        assertFalse(switch.isChecked)
        // Never set up: a finger confirms it first
        switch.click()
        shown<FingerprintDialogFragment>(home, "confirmFingerprint")
        // A null failure means a recognised finger. This only has an effect because the confirm
        // dialog has started a scan, and the result arrives through the main looper, hence the
        // idleUntil.
        Reprint.finishScanForTest(null)
        idleUntil { StaticPreferences.useFingerprint == "true" }
        assertEquals("Fingerprint login turned on", ShadowToast.getTextOfLatestToast())
        // Turning it off needs no scan and is stored at once as the string "false".
        switch.click()
        assertEquals("false", StaticPreferences.useFingerprint)
        // A phone without a sensor cannot turn it on
        Reprint.setDeviceForTest(false, false)
        // With no hardware, the click gives the no-sensor toast and the switch stays unchecked.
        switch.click()
        assertEquals("This device has no fingerprint sensor.", ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)
    }

    @Test
    fun aFailedScanLeavesTheOfferOpenAtLoginAndTurnsItOffInSettings() {
        fresh()
        Reprint.setDeviceForTest(true, true)
        val login = typeLogin("maria.ortiz", "admin-pass")
        awaitAlert("Use your fingerprint to sign in next time?").press(BUTTON_POSITIVE)
        shown<FingerprintDialogFragment>(login, "confirmFingerprint")
        // A fatal LOCKED_OUT ends the scan. At login it only shows the failure alert and leaves
        // useFingerprint unset.
        Reprint.finishScanForTest(LOCKED_OUT, true, "Too many attempts")
        awaitAlert("Fingerprint authentication failed.").press(BUTTON_POSITIVE)
        val home = follow(login, HomeActivity::class.java)
        assertNull(StaticPreferences.useFingerprint)

        val switch = openSettings(home).requireView().findViewById<CompoundButton>(R.id.switch_settings_change_fingerprint)
        switch.click()
        shown<FingerprintDialogFragment>(home, "confirmFingerprint")
        Reprint.finishScanForTest(LOCKED_OUT, true, "Too many attempts")
        // In Settings the same failure stores "false" and unchecks the switch; the alert is only
        // waited for, not dismissed, before the checks.
        awaitAlert("Fingerprint authentication failed.")
        assertEquals("false", StaticPreferences.useFingerprint)
        assertFalse(switch.isChecked)
    }

    @Test
    fun changeSchoolFromSettings() {
        fresh()
        val home = logInToBayside()
        openSettings(home).requireView().findViewById<View>(R.id.change_schools_btn).click()
        val list = follow(home, SchoolsListActivity::class.java)
        list.findViewById<RecyclerView>(R.id.recyclerSchools).row("Maple Middle School")
            .findViewById<View>(R.id.recipient_item_layout).click()
        // The password is typed again. teacher-pass is the same one david.kim signed in with in
        // logInToBayside.
        val password = shown<PasswordDialogFragment>(list, "retypePassword").requireView()
        password.findViewById<EditText>(R.id.password_edit_text_content).setText("teacher-pass")
        password.findViewById<View>(R.id.button_password_ok).click()
        // The switch passes through LaunchActivity before Home, and the new school is then read
        // back from UserPrefs.
        follow(follow(list, LaunchActivity::class.java, 30), HomeActivity::class.java)
        assertEquals("24Q600", UserPrefs.currentSchoolId)
        assertEquals("Maple Middle School", UserPrefs.currentSchoolName)
    }

    @Test
    fun schoolChangeTakesTheFingerprintOnlyWhileOnAndTellsAWrongPassword() {
        fresh()
        val home = logInToBayside()
        // Turned on since, on a phone with an enrolled finger
        StaticPreferences.useFingerprint = "true"
        Reprint.setDeviceForTest(true, true)
        // The list is built directly with INTENT_FROM_HOME, as when opened from Home. With
        // useFingerprint "true", a click on another school first asks for a finger.
        val list = Robolectric.buildActivity(SchoolsListActivity::class.java,
            Intent(home, SchoolsListActivity::class.java).putExtra(SchoolsListActivity.INTENT_FROM_HOME, true)).setup().get()
        val schools = list.findViewById<RecyclerView>(R.id.recyclerSchools)
        schools.row("Maple Middle School").findViewById<View>(R.id.recipient_item_layout).click()
        shown<FingerprintDialogFragment>(list, "confirmFingerprint")
        Reprint.finishScanForTest(LOCKED_OUT, true, "Too many attempts")
        awaitAlert("Fingerprint authentication failed.").press(BUTTON_POSITIVE)
        // The failed scan turns the fingerprint off, so the next click on the same school asks for
        // the password instead.
        assertEquals("false", StaticPreferences.useFingerprint)

        schools.row("Maple Middle School").findViewById<View>(R.id.recipient_item_layout).click()
        val password = shown<PasswordDialogFragment>(list, "retypePassword").requireView()
        password.findViewById<EditText>(R.id.password_edit_text_content).setText("wrong-pass")
        password.findViewById<View>(R.id.button_password_ok).click()
        // The server's refusal comes back as a toast, and the current school stays Bayside
        // (25Q425).
        idleUntil(15) { ShadowToast.getTextOfLatestToast() == "Network error: Incorrect username or password" }
        assertEquals("25Q425", UserPrefs.currentSchoolId)
    }

    @Test
    fun logOutClearsTheSessionAndReturnsToLogin() {
        fresh()
        val home = logIn("ana.lee", "parent-pass") as HomeActivity
        val socket = home.socketControl
        val channels = socket.boxStore.boxFor(ChannelModel::class.java)
        // Waits until channels are stored and the socket is registered, so that the logout below
        // has both to undo.
        idleUntil(15) { channels.count() > 0 && socket.isRegistered }
        openSettings(home).requireView().findViewById<View>(R.id.logout_btn).click()
        // The channel box is already empty right after the click, before any activity change is
        // followed.
        assertEquals(0L, channels.count())
        val login = follow(follow(home, LaunchActivity::class.java), LoginActivity::class.java)
        assertFalse(UserPrefs.isLoggedIn())
        assertTrue(UserPrefs.skdAuthToken.isEmpty() && UserPrefs.userFirstName.isEmpty())
        // The username is kept in the login field, while the token and the first name are cleared.
        assertEquals("ana.lee", login.findViewById<EditText>(R.id.username_text).text.toString())
        // The socket no longer speaks for her, and signs in the next user
        idleUntil { !socket.isRegistered }
        // The same socketControl object is checked again: after the next sign-in it registers once
        // more.
        logIn("maria.ortiz", "admin-pass")
        idleUntil(15) { socket.isRegistered }
    }

    @Test
    fun lowRatingAfterAChatSendsFeedback() {
        fresh()
        val home = logIn("ana.lee", "parent-pass") as HomeActivity
        // The app was opened five times on this version
        StaticPreferences.appWakesForCurrentVersion = 5
        // The first channel row starts ChatActivity for a result. The test builds that activity
        // from the recorded intent and hands its result back to Home itself.
        home.findViewById<RecyclerView>(R.id.recycler).laidOut().getChildAt(0).click()
        val opened = shadowOf(home).nextStartedActivityForResult
        val chat = Robolectric.buildActivity(ChatActivity::class.java, opened.intent).setup().get()
        // Marked as not the task root so that the back press finishes the chat like one opened
        // above Home.
        shadowOf(chat).setIsTaskRoot(false)
        chat.onBackPressed()
        shadowOf(home).receiveResult(opened.intent, shadowOf(chat).resultCode, shadowOf(chat).resultIntent)

        val prompt = shown<FeedbackPromptDialogFragment>(home, "feedbackPromptDialog").requireView()
        // Showing the prompt sets the wake counter back to 0.
        assertEquals(0, StaticPreferences.appWakesForCurrentVersion)
        // Two stars leads on to the text dialog for written feedback.
        prompt.findViewById<RatingBar>(R.id.feedback_prompt_rating_stars).rating = 2f
        prompt.findViewById<View>(R.id.feedback_prompt_submit_button).click()
        val text = shown<FeedbackTextDialogFragment>(home, "feedbackTextDialog").requireView()
        text.findViewById<EditText>(R.id.feedback_text_edittext).setText("Messages arrive late")
        text.findViewById<View>(R.id.feedback_text_submit_button).click()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Thanks for your feedback!" }
        // The last recorded feedback is read while holding the lock on server.state.
        val sent = synchronized(server.state) { server.state.feedback.last() }
        assertEquals("Messages arrive late", sent["message"])
        // 101 is the user id the server gives ana.lee.
        assertEquals(101L, sent["userId"])
        // The rating travels inside the data field as JSON text, with 2 stars written as 2.0.
        assertTrue(sent["data"].toString().contains("\"star rating\":2.0"))
    }

    @Test
    fun promptWaitsForFiveWakesAndAWeekAndKeepsTheAnswers() {
        fresh()
        val home = logIn("ana.lee", "parent-pass") as HomeActivity
        val channels = home.supportFragmentManager.findFragmentByTag("channel") as ChannelsFragment
        fun ready() = channels.presenter.isUserReadyForFeedbackPrompt()
        // Four wakes are one short of the five the prompt needs.
        StaticPreferences.appWakesForCurrentVersion = 4
        assertFalse(ready())
        // Back to the front once more
        (home.application as MessengerApp).onMoveToForeground()
        assertTrue(ready())
        val day = 86_400_000L
        // A last prompt 6 days ago blocks it and one 8 days ago allows it, so the wait is a week.
        // 86,400,000 ms is one day, and the date is stored as Date.toString text.
        StaticPreferences.lastUserPromptDate = Date(System.currentTimeMillis() - 6 * day).toString()
        assertFalse(ready())
        StaticPreferences.lastUserPromptDate = Date(System.currentTimeMillis() - 8 * day).toString()
        assertTrue(ready())

        channels.onFeedbackPromptLater()
        assertFalse(ready())
        // The date is cleared so that only Never's own effect stops the prompt next.
        StaticPreferences.lastUserPromptDate = null
        channels.onFeedbackPromptNever()
        assertFalse(ready())
        // userOptedOut is reset so that Rate is tested alone. Rating stores the current version
        // and opens the store page through a market: link.
        StaticPreferences.userOptedOut = false
        channels.onFeedbackPromptRatePlayStore()
        assertFalse(ready())
        assertEquals("1.0.0", StaticPreferences.lastAppVersionRated)
        assertEquals("market://details?id=com.torvetro.messenger", shadowOf(home).nextStartedActivity.dataString)
    }

    /** david.kim teaches in two schools: his login opens the school list, where he picks Bayside High School. */
    private fun logInToBayside(): HomeActivity {
        val list = logIn("david.kim", "teacher-pass") as SchoolsListActivity
        list.findViewById<RecyclerView>(R.id.recyclerSchools).row("Bayside High School")
            .findViewById<View>(R.id.recipient_item_layout).click()
        return follow(follow(list, LaunchActivity::class.java, 30), HomeActivity::class.java)
    }
}
