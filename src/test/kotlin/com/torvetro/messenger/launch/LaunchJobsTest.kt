/*
 * Runs the app's launch, login, school-choice and push entry points end to end under Robolectric,
 * each from the screen where a user would start it, against the server supplied by AppTest. Tests
 * change how that server answers by writing to server.state under its lock. launch builds
 * LaunchActivity from an intent, nextStarted and await drain the looper until the application's
 * queue of started activities yields one, and row binds one adapter row by hand so that list
 * contents can be read. Several tests chain these steps: log in, wait for stored preferences,
 * launch again, then check where the next intent goes.
 */
package com.torvetro.messenger.launch

import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.stubserver.MsgSession
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.launch.AppUpdateDialogFragment
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListActivity
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListPresenter
import com.torvetro.messenger.ui.main.HomeActivity
import de.adorsys.android.securestoragelibrary.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/**
 * The start, launch, login and school jobs, each from where the user starts it, through
 * MessengerApp against the stand-in server.
 */
class LaunchJobsTest : AppTest() {

    /**
     * A getter, so each use reads the current test's application instead of one captured when the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun privacyPolicySeenNoFingerprintReader() {
        // Every test starts past the privacy dialog; the first test below sets the flag back to
        // false itself.
        StaticPreferences.hasSeenPrivacyDialog = true
        // Reports no fingerprint hardware and no enrolled fingerprints, so sign-in never goes the
        // fingerprint way.
        Reprint.setDeviceForTest(false, false)
    }

    @Test
    fun firstLaunchWaitsForThePrivacyPolicy() {
        StaticPreferences.hasSeenPrivacyDialog = false
        val launch = launch()
        // The dialog is up before any routing, and the flag stays false until its positive button
        // is clicked.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.privacy_policy_title), shadowOf(dialog).title)
        assertFalse(StaticPreferences.hasSeenPrivacyDialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only after accepting does the launch move on to the login screen.
        follow(launch, LoginActivity::class.java)
        assertTrue(StaticPreferences.hasSeenPrivacyDialog)
    }

    @Test
    fun versionCheckGatesTheLaunch() {
        // Each step changes the shared server state, and the finally block resets all three fields
        // so that a failed assertion does not leave them set.
        val state = server.state
        try {
            // Older than the oldest supported: expired, the session is cleared, only the store is offered.
            UserPrefs.userName = "ana.lee"
            UserPrefs.authToken = "Bearer stored"
            synchronized(state) { state.oldestAndroid = "1.2" }
            val outdated = launch()
            // The dialog fragment is found before it has a view, so the wait goes on until
            // updateDialog sees one.
            val expired = await { updateDialog(outdated) }
            assertTrue(expired.isExpired)
            // Only the token is wiped; the user name is kept.
            assertEquals("" to "ana.lee", UserPrefs.authToken to UserPrefs.userName)
            val update = expired.view!!.findViewById<Button>(R.id.button_update)
            assertEquals(app.getString(R.string.button_update), update.text.toString())
            update.performClick()
            // The update button opens the store page for this app's own package.
            assertEquals("market://details?id=${app.packageName}", nextStarted().dataString)

            // A server message alone: closing it goes on to login.
            synchronized(state) {
                // A lowest supported version of zero lets any version through, so only the message
                // brings up the dialog.
                state.oldestAndroid = "0"
                state.userMessage = "Maintenance tonight"
            }
            val launch = launch()
            val message = await { updateDialog(launch) }
            assertEquals("Maintenance tonight", message.view!!.findViewById<TextView>(R.id.outdated_app_text).text.toString())
            message.view!!.findViewById<Button>(R.id.button_update).performClick()
            // Closing the message dialog goes on to the login screen.
            follow(launch, LoginActivity::class.java)

            // A failed check goes on to login too.
            synchronized(state) {
                state.userMessage = null
                state.versionCheckDown = true
            }
            // A down version check does not block the launch.
            follow(launch(), LoginActivity::class.java)
        } finally {
            synchronized(state) {
                state.oldestAndroid = "0"
                state.userMessage = null
                state.versionCheckDown = false
            }
        }
    }

    @Test
    fun storedSessionGoesHomeOrSignsInAgain() {
        // A token the server no longer knows (403) and no stored credentials: the login screen.
        UserPrefs.authToken = "Bearer forgotten"
        follow(launch(), LoginActivity::class.java)
        // The refused token is cleared from the preferences.
        assertEquals("", UserPrefs.authToken)

        logIn("ana.lee", "parent-pass")
        // Waits until the login has stored a current term before launching again.
        idleUntil { UserPrefs.currentTermId.isNotEmpty() }
        assertEquals(HomeActivity::class.java.name, launchAndNext().component!!.className)

        // An expired session signs in again with the stored credentials, then Home.
        val token = UserPrefs.authToken
        synchronized(server.state) {
            // Session keys are the token without its "Bearer " prefix.
            val key = token.removePrefix("Bearer ")
            val session = server.state.msgSessions.getValue(key)
            // Replaces the session with one that expired a minute ago, keeping its user and
            // school.
            server.state.msgSessions[key] = MsgSession(session.user, session.schoolId, Instant.now().minusSeconds(60))
        }
        assertEquals(HomeActivity::class.java.name, launchAndNext().component!!.className)
        // Signing in again stored a new token.
        assertNotEquals(token, UserPrefs.authToken)
    }

    @Test
    fun logInGoesHome() {
        val login = typeLogin("ana.lee", "parent-pass")
        login.findViewById<View>(R.id.login_btn).performClick()
        val home = nextStarted()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Home clears the task, so Back cannot return to the login screen.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The profile's user id and role and the school are stored.
        assertEquals(listOf<Any>(101L, UserPrefs.UserType.PARENT, "25Q425"),
            listOf(UserPrefs.userId, UserPrefs.userType, UserPrefs.currentSchoolId))
        // The stored token matches a live session on the server.
        assertTrue(synchronized(server.state) { UserPrefs.authToken.removePrefix("Bearer ") in server.state.msgSessions })
        // The password is kept in secure storage, which is what the expired-session re-login in an
        // earlier test relies on.
        assertEquals("parent-pass", SecurePreferences.getStringValue("PASSWORD", null))
    }

    @Test
    fun logInErrorsAreToldAndTheButtonComesBack() {
        val login = typeLogin("ana.lee", "")
        val button = login.findViewById<View>(R.id.login_btn)
        button.performClick()
        // An empty field is refused on the device with a toast.
        assertEquals(app.getString(R.string.login_fields_incomplete), ShadowToast.getTextOfLatestToast())

        val password = login.findViewById<EditText>(R.id.password_text)
        password.setText("wrong-pass")
        // The keyboard's Done action submits the form just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The server's reason is wrapped in the app's network-error text.
        val error = app.getString(R.string.network_error_specific_message, "Incorrect username or password")
        idleUntil { ShadowToast.getTextOfLatestToast() == error }
        // After a failure the button is enabled again, and no screen was started.
        assertTrue(button.isEnabled)
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun forgottenPasswordOpensTheResetPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val link = login.findViewById<View>(R.id.password_forgotten)
        link.performClick()
        // With no app able to open the page, the click starts nothing.
        assertNull(shadowOf(login).peekNextStartedActivity())

        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Registers an activity for https VIEW intents, so the same click now finds a handler.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        link.performClick()
        val page = nextStarted()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://auth.example//password_resets/new?client_id=YOUR_CLIENT_ID", page.dataString)
    }

    @Test
    fun setServerSwitchesServerAndRestarts() {
        StaticPreferences.serverChoice = "prod"
        // The user name setserver makes the password a server name; an unknown one gives the
        // generic login error toast.
        val login = typeLogin("setserver", "qa")
        val button = login.findViewById<View>(R.id.login_btn)
        button.performClick()
        assertEquals(app.getString(R.string.login_error_message), ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.password_text).setText("staging")
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.server_switch_dialog_message, "prod", "staging"), message(dialog))
        // The base URL has already changed while the dialog is still showing, before the user
        // confirms.
        assertEquals("https://chat-api-staging.example", StaticPreferences.baseUrlMessenger)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The restarted context opens its own store and talks to the new server, unreachable here.
        follow(login, LaunchActivity::class.java)
        val unreachable = app.getString(R.string.launch_activity_no_internet_dialog_message)
        // The no-internet dialog comes only after a network attempt, hence the polling.
        idleUntil { message(ShadowDialog.getLatestDialog()) == unreachable }
    }

    @Test
    fun setSchoolAddsAPilotSchool() {
        val login = typeLogin("setschool", "31X999")
        // The user name setschool takes the password as a school id: it is added to the pilot
        // schools, a toast names it, and both fields are emptied without signing in.
        login.findViewById<View>(R.id.login_btn).performClick()
        assertTrue("31X999" in StaticPreferences.pilotSchools)
        assertEquals(app.getString(R.string.set_school_string, "31X999"), ShadowToast.getTextOfLatestToast())
        assertEquals("" to "", text(login, R.id.username_text) to text(login, R.id.password_text))
    }

    @Test
    fun pickingASchoolInitialisesItThenHome() {
        // A teacher in two schools: his profile comes with no school, so the login asks for one.
        val list = (logIn("david.kim", "teacher-pass") as SchoolsListActivity).findViewById<RecyclerView>(R.id.recyclerSchools)
        // The list fills in after the login's calls answer, so the wait is for both rows.
        idleUntil { list.adapter?.itemCount == 2 }
        val rows = (0..1).map { row(list, it) }
        assertEquals(listOf("Bayside High School", "Maple Middle School"),
            rows.map { it.findViewById<TextView>(R.id.recipient_name).text.toString() })

        // Picking a school sets it up on the server and then restarts through LaunchActivity,
        // which takes longer, hence 30 seconds.
        rows[1].performClick()
        val restart = nextStarted(30)
        assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
        // The picked school's id, term and name are stored before the restart.
        assertEquals(listOf("24Q600", "2024-2", "Maple Middle School"),
            listOf(UserPrefs.currentSchoolId, UserPrefs.currentTermId, UserPrefs.currentSchoolName))
        // Launching from the restart intent now goes straight to Home.
        assertEquals(HomeActivity::class.java.name, launchAndNext(restart).component!!.className)
    }

    @Test
    fun aSchoolThatWillNotBeSelectedIsPickedAgain() {
        val list = logIn("david.kim", "teacher-pass") as SchoolsListActivity
        idleUntil { list.findViewById<RecyclerView>(R.id.recyclerSchools).adapter?.itemCount == 2 }
        // Six tries in, the server still answers with another school, and none was stored before
        val presenter = list.presenter as SchoolsListPresenter
        // The counter is private, so reflection sets it.
        SchoolsListPresenter::class.java.getDeclaredField("numberOfInitializationTries")
            .apply { isAccessible = true }.setInt(presenter, 6)
        UserPrefs.retrievedSchoolId = "25Q425"
        // Called directly, as the handler would call it once the profile answers.
        presenter.onProfileSuccess()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
        // Confirming the dialog starts nothing, and school and term stay empty, so the list is
        // used again.
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals("" to "", UserPrefs.currentSchoolId to UserPrefs.currentTermId)
    }

    @Test
    fun pushOpensItsChatSwitchingSchoolFirst() {
        val list = logIn("david.kim", "teacher-pass").findViewById<RecyclerView>(R.id.recyclerSchools)
        idleUntil { list.adapter?.itemCount == 2 }
        // Picking the first school restarts the launch with that school as the current one.
        row(list, 0).performClick()
        assertEquals(LaunchActivity::class.java.name, nextStarted(30).component!!.className)
        assertEquals("25Q425", UserPrefs.currentSchoolId)

        // Channel 15 is in the user's other school.
        val chat = launchAndNext(push("15", "24Q600"), 30)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(15L, chat.getLongExtra("channelId", 0))
        assertTrue(chat.getBooleanExtra("switching_schools", false))
        // The push's school replaces the stored one before the chat opens, and the chat intent
        // says a switch happened.
        assertEquals("24Q600", UserPrefs.currentSchoolId)

        val again = launchAndNext(push("15", "24Q600"))
        // With the school already matching, the same push opens the chat without the switching
        // extra.
        assertEquals(15L to false, again.getLongExtra("channelId", 0) to again.hasExtra("switching_schools"))
    }

    @Test
    fun expiredSessionSendsOtherScreensBackToLaunch() {
        logIn("ana.lee", "parent-pass")
        // Every server session ends after login, so the next call Home makes finds its session
        // gone.
        server.state.expireSessions()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val back = await {
            // Other activities may have been started first, so the queue is drained until
            // LaunchActivity appears.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == LaunchActivity::class.java.name }
        }
        // CLEAR_TOP drops any screens above the launch screen.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    private fun launch(intent: Intent = Intent(app, LaunchActivity::class.java)) =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()

    /** The launcher intent a push notification's tap sends. */
    private fun push(channelId: String, schoolId: String) = Intent(app, LaunchActivity::class.java)
        .putExtra("channelId", channelId).putExtra(LaunchActivity.SCHOOL_ID, schoolId)

    private fun typeLogin(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username_text).setText(username)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        return login
    }

    private fun launchAndNext(intent: Intent = Intent(app, LaunchActivity::class.java), seconds: Long = 20): Intent {
        // The launched activity is not kept; only what it, or any screen after it, starts next is
        // returned.
        launch(intent)
        return nextStarted(seconds)
    }

    /** The next activity any screen starts. */
    private fun nextStarted(seconds: Long = 20): Intent = await(seconds) { shadowOf(app).nextStartedActivity }

    private fun <T> await(seconds: Long = 20, find: () -> T?): T {
        var found: T? = null
        // found is set inside the predicate, so the non-null value that ended the wait is what
        // gets returned.
        idleUntil(seconds) { found = find(); found != null }
        return found!!
    }

    private fun updateDialog(launch: LaunchActivity) =
        (launch.fragmentManager.findFragmentByTag("updateApp") as AppUpdateDialogFragment?)?.takeIf { it.view != null }

    /**
     * Reads a dialog's standard message view; null for no dialog or no message.
     */
    private fun message(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun text(login: LoginActivity, id: Int) = login.findViewById<EditText>(id).text.toString()

    /** A school row as the list's adapter binds it. */
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        // A fresh holder for the row's view type, bound directly, so rows that are not laid out
        // can still be read; each call gives a new view.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }
}
