/*
 * Decides where the app goes at startup. On the first run a non-cancellable privacy dialog with
 * clickable links must be accepted. Launch then records the app version, reads an optional channel
 * and school from the launching intent, and asks the presenter whether an update is needed, or
 * shows a closing dialog when offline. The LaunchContract.View methods carry the next steps:
 * checking expiry, replaying stored credentials (after a fingerprint scan when that option is on),
 * logging out, or picking the next screen. Logout clears UserPrefs but keeps a few values.
 */
package com.torvetro.messenger.ui.launch

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListActivity
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.utils.LoadingSpinnerDialogFragment
import com.torvetro.messenger.utils.Utils

import de.adorsys.android.securestoragelibrary.SecurePreferences

import org.koin.android.ext.android.inject

/**
 * Handles launch of app and prompting user if update is available.
 */

class LaunchActivity : LaunchContract.View(),
        FingerprintDialogFragment.FingerprintResultListener,
        AppUpdateDialogFragment.UpdateDialogClickListener {

    /**
     * These are taken from the launching intent in startLaunch and read by startHomeActivity. They
     * are reset to null when the task is reopened from history, so old extras are not acted on
     * again.
     */
    private var channelId: String? = null
    private var schoolId: String? = null
    private var loadingFragment: LoadingSpinnerDialogFragment? = null
    private var updateDialogFragment: AppUpdateDialogFragment? = null
    /**
     * These are the keys under which performReLogin and onFingerprintAuthenticationSuccess read
     * the credentials from SecurePreferences.
     */
    private val PASSWORD = "PASSWORD"
    private val USERNAME = "USERNAME"
    /**
     * Set when startHomeActivity begins a school change, so a later call of that method adds the
     * switching_schools extra to ChatActivity.
     */
    private var switchingSchools = false
    companion object {
        /**
         * Intent extra key for the school to open; startLaunch reads it together with the
         * channelId extra.
         */
        const val SCHOOL_ID = "schoolId"
    }
    override val presenter: LaunchContract.Presenter
            by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must hold this view before any presenter call is made; onResume attaches
        // it again.
        presenter.view = this

        // If the package is missing, only storing versionName is skipped, and launch continues.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            UserPrefs.versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val message = SpannableString(getString(R.string.privacy_message))
        // Linkify only marks links as spans; they become tappable once the dialog's message
        // TextView gets LinkMovementMethod below.
        Linkify.addLinks(message, Linkify.ALL)
        // The flag is set only when OK is tapped, and the dialog can't be cancelled, so launch
        // goes on only through that button.
        if (!StaticPreferences.hasSeenPrivacyDialog) {
            val privacyDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(R.string.privacy_policy_title)
                    .setPositiveButton(R.string.ok) { d, _ ->
                        d.dismiss()
                        StaticPreferences.hasSeenPrivacyDialog = true
                        startLaunch()
                    }
                    .setIcon(R.drawable.app_icon)
                    .setMessage(message)
                    .setCancelable(false)
                    .create()
            privacyDialog.show()
            // This lookup must come after show(), because the dialog builds its views when it is
            // shown.
            val messageText = privacyDialog.findViewById<View>(android.R.id.message) as TextView
            messageText.movementMethod = LinkMovementMethod.getInstance()
        } else {
            startLaunch()
        }
    }

    private fun startLaunch() {
        updateDialogFragment = AppUpdateDialogFragment()
        updateDialogFragment?.listener = this
        loadingFragment = LoadingSpinnerDialogFragment()
        loadingFragment?.schoolChangeFromHome = true
        // When the task is reopened from recents, the old intent comes back with this flag set, so
        // its channel and school are ignored.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
            channelId = null
            schoolId = null
        } else {
            channelId = intent.getStringExtra("channelId")
            schoolId = intent.getStringExtra(SCHOOL_ID)
        }
        // With no connection the update check is skipped; updateUIOnCallFailure shows a dialog
        // whose OK button closes this activity.
        if (Utils.isNetworkConnectionAvailable(this))
            presenter.checkIfUpdateNeeded()
        else
            updateUIOnCallFailure()
    }

    override fun continueWithLogin() {
        // A logged-in user goes on to presenter.checkExpired. Otherwise logoutUser(true) clears
        // the prefs and calls presenter.makeAuthCall.
        if (UserPrefs.isLoggedIn())
            presenter.checkExpired()
        else
            logoutUser(true)
    }

    override fun onFingerprintConfirmationSuccess() {
    }

    override fun displayUpdateDialog(userMessage: String?, isExpired: Boolean) {
        updateDialogFragment?.show(fragmentManager, "updateApp")
        updateDialogFragment?.userMessage = userMessage
        updateDialogFragment?.isExpired = isExpired
        // A null message or an expired version also clears the session. It passes false, so
        // makeAuthCall is not called from here.
        if (userMessage == null || isExpired) {
            logoutUser(false)
        }
    }

    override fun performReLogin() {
        // With fingerprint login on, the stored credentials are used only after a fingerprint scan
        if (StaticPreferences.useFingerprint == "true" && Reprint.hasFingerprintRegistered()) {
            showFingerprintDialog(this)
            return
        }
        // If either credential is missing, the login can't be replayed, so the session is cleared
        // and makeAuthCall runs.
        val username = SecurePreferences.getStringValue(USERNAME, null)
        val password = SecurePreferences.getStringValue(PASSWORD, null)
        if (username != null && password != null)
            presenter.login(username, password)
        else
            logoutUser(true)
    }

    override fun startLoginActivity() {
        val loginIntent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this activity and everything below it from the
        // back stack.
        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(loginIntent)
    }

    override fun startHomeActivity() {
        val intent: Intent?
        when {
            // An empty school or term counts as no selection, so both are reset together and the
            // user picks a school. For example, school "12" with term "" ends with both set to ""
            // and SchoolsListActivity opens.
            UserPrefs.currentSchoolId == "" || UserPrefs.currentTermId == "" -> {
                UserPrefs.currentSchoolId = ""
                UserPrefs.currentTermId = ""
                intent = Intent(this, SchoolsListActivity::class.java)
            }
            (channelId != null && channelId!!.isNotEmpty()) && (schoolId != null && schoolId == UserPrefs.currentSchoolId) -> {
                socketControl.logOutSocket()
                intent = Intent(this, ChatActivity::class.java)
                if (switchingSchools)
                    intent.putExtra("switching_schools", true)
                intent.putExtra("channelId", channelId!!.toLong())
                intent.putExtra("has_unread_messages", true)
            }
            (channelId != null && channelId!!.isNotEmpty()) && (schoolId != null && schoolId != UserPrefs.currentSchoolId) -> {
                if (Utils.isSchoolAllowed(schoolId!!)) {
                    switchingSchools = true
                    // The isAdded check keeps the spinner from being added twice if this branch
                    // runs again.
                    if (loadingFragment != null && !loadingFragment!!.isAdded) {
                        loadingFragment?.show(fragmentManager, "loadingSpinner")
                    }
                    presenter.getSchoolTermAndInitialize(schoolId!!)
                    intent = null
                } else {
                    Toast.makeText(this, "This school is not participating in the Messenger Pilot program.",
                            Toast.LENGTH_SHORT).show()
                    intent = Intent(this, HomeActivity::class.java)
                }
            }
            // This branch is also reached when channelId is null or empty; both remaining branches
            // open HomeActivity.
            schoolId == null -> {
                intent = Intent(this, HomeActivity::class.java)
            }
            else -> {
                intent = Intent(this, HomeActivity::class.java)
            }
        }
        // The intent is null only in the allowed school-switch branch.
        if (intent != null) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun updateUIOnCallFailure() {
        AlertDialog.Builder(this@LaunchActivity)
                .setMessage(getString(R.string.launch_activity_no_internet_dialog_message))
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { d, _ ->
                    d.dismiss()
                    this@LaunchActivity.finish()
                }.create().show()
    }

    /**
     * Attaches the view again after onStop has called presenter.stop.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
    }

    override fun onStop() {
        presenter.stop()
        super.onStop()
    }

    /**
     * Show the fingerprint dialog
     */
    private fun showFingerprintDialog(authenticationDialogListener: FingerprintDialogFragment.FingerprintResultListener) {
        val fingerDialog = FingerprintDialogFragment()
        fingerDialog.fingerprintMode = "authentication"
        fingerDialog.setResultListener(authenticationDialogListener)
        fingerDialog.show(supportFragmentManager, "fingerprintAuthenticationDialog")
    }

    /**
     * A null error falls straight back to makeAuthCall. Otherwise the error is shown first, and
     * makeAuthCall runs from its button. If the activity is finishing or destroyed, neither the
     * dialog nor the auth call happens.
     */
    override fun onFingerprintFailure(error: CharSequence?) {
        if (error == null) {
            presenter.makeAuthCall()
        } else if (!isFinishing && !isDestroyed) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(error)
                    .setPositiveButton(R.string.okay) { dialog, _ ->
                        presenter.makeAuthCall()
                        dialog.dismiss()
                    }.create().show()
        }
    }

    override fun onFingerprintAuthenticationSuccess() {
        // Replays the credentials as performReLogin does, but a missing value shows a
        // non-cancellable dialog before logging out.
        val username = SecurePreferences.getStringValue(USERNAME, null)
        val password = SecurePreferences.getStringValue(PASSWORD, null)
        if (username != null && password != null) {
            presenter.login(username, password)
        } else {
            showAutoLoginFailDialogAndLogout()
        }
    }

    override fun showAutoLoginFailDialogAndLogout() {
        AlertDialog.Builder(this).setMessage(R.string.auto_login_fail_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    logoutUser(true)
                }.create().show()
    }

    override fun logoutUser(andLaunchLogin: Boolean) {
        // These values are read before UserPrefs.clear() and written back after it, so user name,
        // version, selected school and term, push settings and the single-school flag survive
        // logout. Everything else in UserPrefs is wiped.
        val userName = UserPrefs.userName
        val versionName = UserPrefs.versionName
        val versionCode = UserPrefs.versionCode
        val currentSchoolId = UserPrefs.currentSchoolId
        val currentTermId = UserPrefs.currentTermId
        val pushEnabled = UserPrefs.pushEnabled
        val pushAsked = UserPrefs.pushAsked
        val singleSchoolUser = UserPrefs.singleSchoolUser
        UserPrefs.clear()
        UserPrefs.userName = userName
        UserPrefs.versionName = versionName
        UserPrefs.versionCode = versionCode
        UserPrefs.currentSchoolId = currentSchoolId
        UserPrefs.currentTermId = currentTermId
        UserPrefs.pushEnabled = pushEnabled
        UserPrefs.pushAsked = pushAsked
        UserPrefs.singleSchoolUser = singleSchoolUser
        presenter.clearBoxesData()
        // Only callers passing true start a new auth; displayUpdateDialog passes false.
        if (andLaunchLogin) {
            presenter.makeAuthCall()
        }
    }
    /**
     * Dismissing the update message resumes the normal login path.
     */
    override fun onUpdateDialogMessageDismiss() {
        continueWithLogin()
    }
}
