/*
 * Shows each dialog fragment in a plain AppCompatActivity host and checks both what it displays
 * and which callbacks it makes. The test class is the listener for all four dialog types: each
 * callback appends a tagged string to results, and the tests compare that whole list to show the
 * order of answers. setUp initialises Kotpref and sets the user name that the dialogs put in their
 * text. The last test calls MessengerApp's private start check by reflection, on an instance that
 * never ran onCreate.
 */
package com.torvetro.messenger.settings

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.chibatching.kotpref.Kotpref
import com.github.ajalt.reprint.core.AuthenticationFailureReason
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.FeedbackPromptDialogFragment
import com.torvetro.messenger.ui.app.FeedbackTextDialogFragment
import com.torvetro.messenger.ui.launch.FingerprintDialogFragment
import com.torvetro.messenger.ui.launch.schoolslist.PasswordDialogFragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The dialogs the fingerprint, school-change and feedback jobs rest on, and the feedback prompt's
 * reset on a new version, without MessengerApp's start (no ObjectBox): they run on any machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsDialogsTest : FingerprintDialogFragment.FingerprintResultListener,
    PasswordDialogFragment.PasswordResultListener, FeedbackPromptDialogFragment.FeedbackResultListener,
    FeedbackTextDialogFragment.FeedbackTextResultListener {

    /**
     * Callbacks in the order they came during one test; host is a new activity for each test.
     */
    private val results = mutableListOf<String>()
    private lateinit var host: AppCompatActivity

    @Before
    fun setUp() {
        Kotpref.init(RuntimeEnvironment.getApplication())
        UserPrefs.userName = "david.kim"
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Shown with no tag, then the looper is pumped so the dialog's view exists before the test
     * reads it.
     */
    private fun <T : DialogFragment> show(dialog: T): T {
        dialog.show(host.supportFragmentManager, null)
        idle()
        return dialog
    }

    /**
     * requireView throws if the dialog has no view, so a dismissed dialog cannot be clicked by
     * mistake.
     */
    private fun DialogFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Mode and listener are set before the dialog is shown.
     */
    private fun fingerprint(mode: String) = show(FingerprintDialogFragment().also {
        it.fingerprintMode = mode
        it.setResultListener(this)
    })

    @Test
    fun fingerprintDialogAnswersByMode() {
        Reprint.setDeviceForTest(true, true)
        // Both modes run the same steps; the results list shows how their answers differ.
        for (mode in listOf("confirmation", "authentication")) {
            val dialog = fingerprint(mode)
            assertEquals("Confirm your fingerprint for david.kim",
                dialog.requireView().findViewById<TextView>(R.id.fingerprint_description).text.toString())
            // A finger not recognised: the scan goes on and the dialog says why
            Reprint.finishScanForTest(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, "Not recognized")
            idle()
            assertEquals("Not recognized", dialog.requireView().findViewById<TextView>(R.id.fingerprint_status).text.toString())
            assertTrue(dialog.isAdded)
            Reprint.finishScanForTest(null)
            idle()
            assertFalse(dialog.isAdded)

            // Too many attempts ends it: authentication hides the reason behind its cancel marker
            fingerprint(mode)
            Reprint.finishScanForTest(AuthenticationFailureReason.LOCKED_OUT, true, "Too many attempts")
            idle()
            fingerprint(mode).click(R.id.button_fingerprint_cancel)
            // A cancelled dialog's scan is over: a later touch of the sensor tells no one
            Reprint.finishScanForTest(null)
            idle()
        }
        // Three entries for each mode: its success, the lockout and the cancel, in that order.
        assertEquals(listOf("confirmed", "failure Too many attempts", "failure null",
            "authenticated", "failure canceledAuthentication", "failure canceledAuthentication"), results)
    }

    @Test
    fun passwordDialogAsksAgainWhileEmpty() {
        val dialog = show(PasswordDialogFragment().also { it.setResultListener(this) })
        assertEquals("Enter the password for david.kim",
            dialog.requireView().findViewById<TextView>(R.id.password_edit_title).text.toString())
        // An empty field only shows a toast, and no callback is made.
        dialog.click(R.id.button_password_ok)
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast())
        assertTrue(results.isEmpty())
        dialog.requireView().findViewById<EditText>(R.id.password_edit_text_content).setText("teacher-pass")
        dialog.click(R.id.button_password_ok)
        // The callback receives the user name from UserPrefs along with the typed password.
        assertEquals(listOf("password david.kim teacher-pass"), results)
    }

    @Test
    fun feedbackPromptRoutesByRating() {
        // The rating is set after the dialog is shown, since the stars live in its view.
        fun prompt(stars: Float) = show(FeedbackPromptDialogFragment().also { it.setResultListener(this) }).also {
            it.requireView().findViewById<RatingBar>(R.id.feedback_prompt_rating_stars).rating = stars
        }
        // Three stars then submit gives the negative callback with the rating; the later button
        // gives "later" whatever the rating.
        prompt(3f).click(R.id.feedback_prompt_submit_button)
        prompt(5f).click(R.id.feedback_prompt_later_button)
        // Four stars or more ask for a store rating; each of its answers closes the prompt too
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)) {
            val dialog = prompt(4f)
            dialog.click(R.id.feedback_prompt_submit_button)
            // The prompt's follow-up is the latest dialog shown, an appcompat AlertDialog.
            val store = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Would you rate the app on Google Play?",
                store.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Following the expected list: positive gives "rate", neutral gives "never" and
            // negative gives "later".
            store.getButton(button).performClick()
            idle()
            assertFalse(dialog.isAdded)
        }
        assertEquals(listOf("negative 3.0", "later", "rate", "never", "later"), results)

        results.clear()
        for (button in listOf(R.id.feedback_text_submit_button, R.id.feedback_text_later_button, R.id.feedback_text_never_button)) {
            // The rating is set before show, and the title uses it formatted as a Float, so 2f
            // shows as 2.0.
            val text = show(FeedbackTextDialogFragment().also { it.setResultListener(this); it.setRating(2f) })
            assertEquals("You gave 2.0 stars. How can we improve?",
                text.requireView().findViewById<TextView>(R.id.feedback_text_title).text.toString())
            text.requireView().findViewById<EditText>(R.id.feedback_text_edittext).setText("Too slow")
            // Submit passes the rating and the typed text, while later and never pass neither.
            text.click(button)
        }
        assertEquals(listOf("text 2.0 Too slow", "text later", "text never"), results)
    }

    @Test
    fun anUpgradeSinceTheLastRatingStartsThePromptAgain() {
        // The check MessengerApp makes at its start, on an app that has not started (no store)
        val app = MessengerApp()
        // attachBaseContext is protected in ContextWrapper, so reflection attaches the application
        // context; this gives the unstarted app a context before its private check is called.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app, RuntimeEnvironment.getApplication())
        val check = MessengerApp::class.java.getDeclaredMethod("checkFeedbackPromptVariables").apply { isAccessible = true }
        // Sets every prompt preference to a non-default value and runs the check; the result is
        // whether the wake count went back to 0 from 9.
        fun startAfterRating(version: String?): Boolean {
            StaticPreferences.lastAppVersionRated = version
            StaticPreferences.appWakesForCurrentVersion = 9
            StaticPreferences.userActionComplete = true
            StaticPreferences.userOptedOut = true
            StaticPreferences.lastUserPromptDate = "Mon Mar 03 14:00:00 UTC 2025"
            check.invoke(app)
            return StaticPreferences.appWakesForCurrentVersion == 0
        }
        // The installed version is the manifest's 1.0.0
        assertFalse(startAfterRating("1.0.0"))
        assertFalse(startAfterRating(null))
        assertEquals("1.0.0", UserPrefs.versionName)
        // An older rated version resets the count and also clears the completion and opt-out
        // flags, the prompt date and the rated version.
        assertTrue(startAfterRating("0.9.7"))
        assertFalse(StaticPreferences.userActionComplete || StaticPreferences.userOptedOut)
        assertNull(StaticPreferences.lastUserPromptDate)
        assertNull(StaticPreferences.lastAppVersionRated)
    }

    /**
     * Each callback appends a tag and its arguments; a Float prints with its decimal, so 3f
     * becomes "negative 3.0".
     */
    override fun onFingerprintFailure(errorMessage: CharSequence?) { results += "failure $errorMessage" }
    override fun onFingerprintConfirmationSuccess() { results += "confirmed" }
    override fun onFingerprintAuthenticationSuccess() { results += "authenticated" }
    override fun onPasswordEntered(userName: String, password: String) { results += "password $userName $password" }
    override fun onFeedbackPromptNegative(rating: Float) { results += "negative $rating" }
    override fun onFeedbackPromptLater() { results += "later" }
    override fun onFeedbackPromptNever() { results += "never" }
    override fun onFeedbackPromptRatePlayStore() { results += "rate" }
    override fun onFeedbackTextSubmit(rating: Float?, feedbackContent: String) { results += "text $rating $feedbackContent" }
    override fun onFeedbackTextPromptLater() { results += "text later" }
    override fun onFeedbackTextPromptNever() { results += "text never" }
}
