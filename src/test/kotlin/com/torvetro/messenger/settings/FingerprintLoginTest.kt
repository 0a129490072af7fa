/*
 * Drives the login and launch screens through fingerprint sign-in, with Reprint's test hooks
 * setting the device (hardware present, finger enrolled) and ending each scan with success (null)
 * or a failure reason. Each test starts from fresh or fingerprintUser, then opens a screen, waits
 * for the fingerprint dialog by its tag and finishes the scan. After that it follows the screen to
 * the activity it starts, or waits for the alert it shows. Sign-in after a scan uses the
 * credentials stored in SecurePreferences, so the tests set or leave out those values to choose
 * the outcome.
 */
package com.torvetro.messenger.settings

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.github.ajalt.reprint.core.AuthenticationFailureReason.LOCKED_OUT
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.FingerprintDialogFragment
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.main.HomeActivity
import de.adorsys.android.securestoragelibrary.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Logging in with a fingerprint: on the login screen, offered after a typed login, and at launch. */
class FingerprintLoginTest : JobScreens() {

    /** A phone with an enrolled finger where maria.ortiz turned fingerprint login on earlier. */
    private fun fingerprintUser() {
        // fresh resets the device first, and this then gives it hardware with an enrolled finger;
        // useFingerprint is stored as the string "true", not a Boolean.
        fresh()
        Reprint.setDeviceForTest(true, true)
        StaticPreferences.useFingerprint = "true"
        UserPrefs.userName = "maria.ortiz"
        // The username and password under these keys are what a successful scan signs in with.
        SecurePreferences.setValue("USERNAME", "maria.ortiz")
        SecurePreferences.setValue("PASSWORD", "admin-pass")
    }

    @Test
    fun logInWithAFingerprint() {
        fingerprintUser()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // click() also pumps the main looper, so the dialog has been asked for when the wait
        // starts.
        login.findViewById<View>(R.id.fingerprint_button).click()
        shown<FingerprintDialogFragment>(login, "fingerprintAuthenticationDialog")
        Reprint.finishScanForTest(null)
        follow(login, HomeActivity::class.java)
        // A user id of 102 shows that the stored credentials were used to sign in.
        assertEquals(102L, UserPrefs.userId)
    }

    @Test
    fun fingerprintButtonTellsWhyItCannotLogIn() {
        fresh()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<View>(R.id.fingerprint_button)
        // The button is hidden here, but performClick still runs its listener on a view that is
        // GONE, which the clicks below rely on.
        assertEquals(View.GONE, button.visibility)
        // With hardware but no enrolled finger, the tap only shows a toast; with a finger but the
        // setting off, it shows a different one.
        Reprint.setDeviceForTest(true, false)
        button.click()
        assertEquals("No fingerprint is enrolled on this device.", ShadowToast.getTextOfLatestToast())
        Reprint.setDeviceForTest(true, true)
        StaticPreferences.useFingerprint = "false"
        button.click()
        assertEquals("Fingerprint login is not turned on in the app.", ShadowToast.getTextOfLatestToast())

        // A scan that ends badly only gives the login screen back
        fingerprintUser()
        button.click()
        shown<FingerprintDialogFragment>(login, "fingerprintAuthenticationDialog")
        // LOCKED_OUT with the fatal flag set ends the scan.
        Reprint.finishScanForTest(LOCKED_OUT, true, "Too many attempts")
        // After the failed scan, the dialog is gone, the setting and the login button are
        // unchanged, and no alert or new screen appears.
        idleUntil { login.supportFragmentManager.findFragmentByTag("fingerprintAuthenticationDialog") == null }
        assertEquals("true", StaticPreferences.useFingerprint)
        assertTrue(login.findViewById<View>(R.id.login_btn).isEnabled)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun typedLoginOffersFingerprintLogin() {
        fresh()
        Reprint.setDeviceForTest(true, true)
        // A successful typed login asks to turn fingerprint login on; agreeing opens a dialog
        // tagged confirmFingerprint, and a successful scan saves both the setting and the
        // password.
        val login = typeLogin("maria.ortiz", "admin-pass")
        awaitAlert("Use your fingerprint to sign in next time?").press(BUTTON_POSITIVE)
        shown<FingerprintDialogFragment>(login, "confirmFingerprint")
        Reprint.finishScanForTest(null)
        follow(login, HomeActivity::class.java)
        assertEquals("true", StaticPreferences.useFingerprint)
        assertEquals("admin-pass", SecurePreferences.getStringValue("PASSWORD", null))
    }

    @Test
    fun expiredSessionUnlocksWithAFingerprintAtLaunch() {
        fresh()
        logIn("maria.ortiz", "admin-pass")
        // A non-empty term id shows that the typed login has finished loading the user's data.
        idleUntil { UserPrefs.currentTermId.isNotEmpty() }
        // Turned on since; then the session runs out
        Reprint.setDeviceForTest(true, true)
        StaticPreferences.useFingerprint = "true"
        server.state.expireSessions()
        // The old token is kept so the test can show that the fingerprint produced a new one.
        val token = UserPrefs.authToken
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        shown<FingerprintDialogFragment>(launch, "fingerprintAuthenticationDialog")
        Reprint.finishScanForTest(null)
        // follow is given 20 instead of its default, since this path renews the session before
        // home opens.
        follow(launch, HomeActivity::class.java, 20)
        assertNotEquals(token, UserPrefs.authToken)
    }

    @Test
    fun launchFingerprintFailuresGoToTheLoginScreen() {
        fresh()
        Reprint.setDeviceForTest(true, true)
        StaticPreferences.useFingerprint = "true"
        fun launchWithAnExpiredSession(): LaunchActivity {
            // The token is set before each launch, and with it the launch screen opens the
            // fingerprint dialog.
            UserPrefs.authToken = "Bearer 0000000"
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            shown<FingerprintDialogFragment>(launch, "fingerprintAuthenticationDialog")
            return launch
        }
        // The finger is recognised, but no sign-in was ever stored
        var launch = launchWithAnExpiredSession()
        // fresh stored no credentials, so a recognised finger still ends in the failure alert and
        // then the login screen.
        Reprint.finishScanForTest(null)
        awaitAlert("Automatic sign-in failed. Please sign in again.").press(BUTTON_POSITIVE)
        follow(launch, LoginActivity::class.java)

        launch = launchWithAnExpiredSession()
        Reprint.finishScanForTest(LOCKED_OUT, true, "Too many attempts")
        // For a lockout, the alert's message is the cancel marker itself, not the reason Reprint
        // gave.
        awaitAlert("canceledAuthentication").press(BUTTON_POSITIVE)
        follow(launch, LoginActivity::class.java)
    }
}
