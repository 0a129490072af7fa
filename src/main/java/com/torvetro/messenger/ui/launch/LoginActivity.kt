/*
 * Runs the login screen. It collects a username and password, or replays stored ones after a
 * fingerprint check, and passes them to the presenter's initLogin. The presenter calls back into
 * this view through checkFingerprintStatus, startHomeActivity, startSchoolListActivity,
 * updateActivityUIOnCallFailure and showSchoolNotAllowedDialog, so presenter.view is set in
 * onCreate and again in onResume. Two reserved usernames are handled here instead of logging in:
 * one rewrites the stored base URLs and restarts dependency injection, and the other adds a pilot
 * school. The flag isLoggingInWithFingerprint is set on each login path and decides whether
 * credentials are saved and whether fingerprint enrollment is offered after success.
 */
package com.torvetro.messenger.ui.launch

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.github.ajalt.reprint.core.Reprint
import com.google.firebase.iid.FirebaseInstanceId
import com.torvetro.messenger.R
import com.torvetro.messenger.di.chatModule
import com.torvetro.messenger.di.feedbackModule
import com.torvetro.messenger.di.generalSearchModule
import com.torvetro.messenger.di.homeModule
import com.torvetro.messenger.di.launchModule
import com.torvetro.messenger.di.messagesModule
import com.torvetro.messenger.di.networkModule
import com.torvetro.messenger.di.notificationComposerModule
import com.torvetro.messenger.di.notificationDetailsModule
import com.torvetro.messenger.di.notificationModule
import com.torvetro.messenger.di.schoolsListModule
import com.torvetro.messenger.di.settingsModule
import com.torvetro.messenger.di.skedulaModule
import com.torvetro.messenger.di.utilModule
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListActivity
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.utils.Utils
import de.adorsys.android.securestoragelibrary.SecurePreferences
import io.objectbox.BoxStore
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.doAsync
import org.koin.standalone.StandAloneContext
import org.koin.android.ext.android.inject
import studio.carbonylgroup.textfieldboxes.ExtendedEditText

/**
 * Acts as the MVP view for LoginContract and as the listener for the fingerprint dialogs it opens,
 * which report back through the three onFingerprint callbacks below.
 */
class LoginActivity : LoginContract.View(), FingerprintDialogFragment.FingerprintResultListener {
    /**
     * Built once in onCreate in confirmation mode and shown from checkFingerprintStatus when the
     * user agrees to enable fingerprint login; the authentication dialog is a fresh instance on
     * each button click.
     */
    private var fingerprintFragment: FingerprintDialogFragment? = null
    /**
     * Set to false by a typed login and to true in onFingerprintAuthenticationSuccess; while true,
     * storeLoginInfo skips saving and checkFingerprintStatus skips the enrollment prompt.
     */
    private var isLoggingInWithFingerprint = false
    override val presenter: LoginContract.Presenter by inject()
    private val boxStore: BoxStore by inject()
    /**
     * Keys for the last typed credentials in SecurePreferences; storeLoginInfo writes them and the
     * fingerprint paths read them back.
     */
    private val PASSWORD = "PASSWORD"
    private val USERNAME = "USERNAME"
    /**
     * When typed as the username, these values run the hidden commands in the login click handler
     * instead of a login.
     */
    private val SET_SERVER = "setserver"
    private val SET_SCHOOL = "setschool"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter keeps this reference to call the view back; onResume sets it again.
        presenter.view = this
        setContentView(R.layout.activity_login)
        fingerprintFragment = FingerprintDialogFragment()
        fingerprintFragment?.setResultListener(this)
        fingerprintFragment?.fingerprintMode = "confirmation"

        // A missing package entry is only logged, and version_code and UserPrefs.versionName keep
        // their previous values.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            UserPrefs.versionName = packageInfo.versionName
            version_code.text = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Prefills the last username, which is also the value the click handler compares against
        // to detect a change of user.
        if(UserPrefs.userName.isNotEmpty()) {
            username_text.setText(UserPrefs.userName)
        }

        // With no sensor the button is removed; with a sensor but no enrolled finger it stays, and
        // a click shows a toast instead.
        if (!Reprint.isHardwarePresent()) {
            fingerprint_button.visibility = View.GONE
        }

        val progress = progress_login_sign_in.indeterminateDrawable
        progress.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)

        // Done, Search, or a hardware Enter key-down all go through the login button's click
        // handler, so validation and hidden commands apply the same way; returning true consumes
        // the event, while other actions and Enter key-up fall through.
        password_text.setOnEditorActionListener( object : TextView.OnEditorActionListener { override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    login_btn.performClick()
                    return true
                }
                return false
        }})

        login_btn.setOnClickListener{
            Utils.hideKeyboard(this)
            // Disabled first to block double submissions. Early exits re-enable it, except a valid
            // server switch, where the dialog leads to a restart; updateActivityUIOnCallFailure
            // re-enables it after a failed call.
            login_btn.isEnabled = false
            if (username_text.text.isNullOrEmpty() || password_text.text.isNullOrEmpty()) {
                Toast.makeText(this, R.string.login_fields_incomplete, Toast.LENGTH_SHORT).show()
                login_btn.isEnabled = true
                return@setOnClickListener
            }

            // Hidden command: switch the backend server
            if(username_text.text.toString() == SET_SERVER) {
                if (password_text.text.toString() != "dev" && password_text.text.toString() != "staging" && password_text.text.toString() != "prod") {
                    Toast.makeText(this@LoginActivity , R.string.login_error_message, Toast.LENGTH_SHORT).show()
                    login_btn.isEnabled = true
                } else {
                    // Read before the when so the dialog can show both ends of the switch, for
                    // example "prod" to "dev".
                    val fromServer = StaticPreferences.serverChoice
                    when (password_text.text.toString()) {
                        "dev" -> {
                            StaticPreferences.baseUrlMessenger = "https://chat-api-dev.example"
                            StaticPreferences.baseUrlSkedula = "https://schedule-api-dev.example/"
                            StaticPreferences.serverChoice = "dev"
                        }
                        "staging" -> {
                            StaticPreferences.baseUrlMessenger = "https://chat-api-staging.example"
                            StaticPreferences.baseUrlSkedula = "https://schedule-api-staging.example/"
                            StaticPreferences.serverChoice = "staging"
                        }
                        "prod" -> {
                            StaticPreferences.baseUrlMessenger = "https://chat.example/"
                            StaticPreferences.baseUrlSkedula = "https://schedule-api.example/"
                            StaticPreferences.serverChoice = "prod"
                        }
                    }
                    // The new URLs are already stored at this point. The dialog cannot be
                    // cancelled, and its OK button restarts Koin and the app.
                    showServerSwitchDialog(fromServer, StaticPreferences.serverChoice)
                }
                return@setOnClickListener
            }

            // Hidden command: add a pilot school
            if(username_text.text.toString() == SET_SCHOOL) {
                if (!password_text.text.isNullOrEmpty()) {
                    // The password text is stored as the school identifier, and both fields are
                    // cleared so the command is not later submitted as a login.
                    StaticPreferences.pilotSchools.add(password_text.text.toString())
                    Toast.makeText(this, String.format(getString(R.string.set_school_string), password_text.text.toString()), Toast.LENGTH_LONG).show()
                    password_text.text?.clear()
                    username_text.text.clear()
                    login_btn.isEnabled = true
                }
                return@setOnClickListener
            }

            val userName = username_text.text.toString()
            // A different username resets per-user state. The Firebase instance id is deleted in
            // doAsync because deleteInstanceId blocks, and UserPrefs is cleared apart from what
            // clearUserPrefsForNewUser carries over. An empty stored name, as on first login, also
            // counts as different.
            if(UserPrefs.userName != userName) {
                doAsync {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                }
                clearUserPrefsForNewUser()
                UserPrefs.userName = username_text.text.toString()
            }
            (presenter as LoginPresenter).previousUserName = UserPrefs.userName
            // A typed login: its credentials are saved and fingerprint login may be offered.
            isLoggingInWithFingerprint = false
            // Swaps the button label for the spinner; updateActivityUIOnCallFailure reverses this.
            label_login_sign_in.visibility = View.GONE
            progress_login_sign_in.visibility = View.VISIBLE
            presenter.initLogin(username_text.text.toString(), password_text.text.toString())

        }

        password_forgotten.setOnClickListener {
            // The resolveActivity check skips startActivity when no app handles the VIEW intent,
            // avoiding ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.example//password_resets/new?client_id=YOUR_CLIENT_ID"))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }

        fingerprint_button.setOnClickListener {
            // Three gates apply in order: an enrolled finger on the device, the app setting
            // useFingerprint being neither null nor "false" (for example "true"), and both stored
            // credentials present. If either credential is missing, the click does nothing.
            if(Reprint.hasFingerprintRegistered()) {
                if(StaticPreferences.useFingerprint != null && StaticPreferences.useFingerprint != "false") {
                    val storedUsername = SecurePreferences.getStringValue(USERNAME, null)
                    val storedPassword = SecurePreferences.getStringValue(PASSWORD, null)
                    if (storedUsername != null && storedPassword != null) {
                        val fragment = FingerprintDialogFragment()
                        fragment.fingerprintMode = "authentication"
                        fragment.setResultListener(this)
                        fragment.show(supportFragmentManager, "fingerprintAuthenticationDialog")
                    }
                } else {
                    Toast.makeText(this@LoginActivity, getString(R.string.fingerprint_not_enabled_in_app), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@LoginActivity, getString(R.string.fingerprint_not_enabled_in_device), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads seven values into locals, calls clear(), and writes them back, so client id, auth
     * state, auth server, both tokens and the version name and code keep their values across the
     * reset.
     */
    override fun clearUserPrefsForNewUser() {
        // Clear user preferences
        val clientId = UserPrefs.clientId
        val authState = UserPrefs.authState
        val authServer = UserPrefs.authServer
        val skdToken = UserPrefs.skdAuthToken
        val authToken = UserPrefs.authToken
        val userName = UserPrefs.versionName
        val userId = UserPrefs.versionCode
        // The values must be read before this call, or the restore would write back
        // already-cleared values.
        UserPrefs.clear()
        UserPrefs.clientId = clientId
        UserPrefs.authState = authState
        UserPrefs.authServer = authServer
        UserPrefs.skdAuthToken = skdToken
        UserPrefs.authToken = authToken
        UserPrefs.versionName = userName
        UserPrefs.versionCode = userId
    }

    private fun showServerSwitchDialog(fromServer: String, toServer: String) {
        AlertDialog.Builder(this).setTitle(getString(R.string.server_switch_dialog_title))
                .setMessage(String.format(getString(R.string.server_switch_dialog_message), fromServer, toServer))
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog?.dismiss()
                    // Koin is torn down and restarted so that modules built from the old base URLs
                    // are created again and pick up the server just chosen. The store is closed
                    // first, as the new context opens its own on the same directory.
                    boxStore.close()
                    StandAloneContext.closeKoin()
                    // Every module must be listed again here; one left out would not be available
                    // in the new context after a server switch.
                    StandAloneContext.startKoin(listOf(
                            networkModule, homeModule, launchModule,
                            messagesModule, settingsModule, chatModule,
                            notificationModule, notificationComposerModule,
                            notificationDetailsModule, schoolsListModule,
                            utilModule, feedbackModule, generalSearchModule,
                            skedulaModule
                    ))
                    // CLEAR_TASK with NEW_TASK finishes the current task, so no screen built
                    // against the old Koin context stays on the back stack.
                    val intent = Intent(this, LaunchActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }.setCancelable(false)
                .create().show()
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume so presenter callbacks reach this instance.
        presenter.view = this
    }

    override fun deleteFirebaseToken() {
        socketControl.deleteFirebaseToken(false)
    }

    /**
     * Reached from checkFingerprintStatus and the fingerprint callbacks. It saves typed
     * credentials, then opens Home if a school is chosen. If currentSchoolId is "", it asks the
     * presenter to check the user's schools.
     */
    override fun startHomeActivity() {
        Utils.logFirebaseEvent(firebaseAnalytics, "login_success")
        storeLoginInfo()
        if (UserPrefs.currentSchoolId != "") {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            presenter.checkIfUserHasOneSchool()
        }
    }

    override fun startSchoolListActivity() {
        val intent = Intent(this, SchoolsListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Undoes the busy state set by the click handler after a failed login call.
     */
    override fun updateActivityUIOnCallFailure() {
        login_btn.isEnabled = true
        label_login_sign_in.visibility = View.VISIBLE
        progress_login_sign_in.visibility = View.INVISIBLE
        Utils.logFirebaseEvent(firebaseAnalytics, "login_failure")
    }

    /**
     * Runs after a successful login, before startHomeActivity saves the credentials, so
     * storedUsername is still the previous user's. A typed login gets the prompt when that name
     * differs from the typed one (for example stored "alice", typed "bob", or nothing stored) or
     * when useFingerprint is null.
     */
    override fun checkFingerprintStatus() {
        val storedUsername = SecurePreferences.getStringValue(USERNAME, null)
        if(!isLoggingInWithFingerprint &&
                (storedUsername != username_text.text.toString() || StaticPreferences.useFingerprint == null)) {
            // With no usable sensor, "false" is stored. The prompt then returns only on a change
            // of username, and the fingerprint button shows the not-enabled toast.
            if(Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.login_fingerprintenable_question)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes) { dialog, _ ->
                            dialog.dismiss()
                            // The confirmation dialog's result arrives in
                            // onFingerprintConfirmationSuccess or onFingerprintFailure.
                            fingerprintFragment?.show(supportFragmentManager, "confirmFingerprint")
                        }
                        .setNegativeButton(R.string.no) { dialog, _ ->
                            dialog.dismiss()
                            // Choosing no keeps null rather than "false", so the question is asked
                            // again on the next typed login.
                            StaticPreferences.useFingerprint = null
                            Utils.logFirebaseEvent(firebaseAnalytics, "fingerprint_disabled_at_login")
                            startHomeActivity()
                        }.create().show()
            } else {
                StaticPreferences.useFingerprint = "false"
                startHomeActivity()
            }
        } else {
            startHomeActivity()
        }
    }

    override fun showSchoolNotAllowedDialog() {
        android.app.AlertDialog.Builder(this).setMessage(getString(R.string.school_not_allowed_dialog_message))
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .create().show()
    }

    override fun onFingerprintFailure(errorMessage: CharSequence?) {
        // The string "canceledAuthentication" marks a user cancel, and only the login UI is reset
        // for another try. Any other error clears useFingerprint and shows a dialog that continues
        // to startHomeActivity whether closed with OK or cancelled.
        if(errorMessage != "canceledAuthentication") {
            StaticPreferences.useFingerprint = null
            Utils.logFirebaseEvent(firebaseAnalytics, "fingeprint_login_failure")
            android.app.AlertDialog.Builder(this).setMessage(R.string.fingerprint_error_canceled)
                    .setPositiveButton(R.string.okay) { dialog, _ ->
                        startHomeActivity()
                        dialog.dismiss()
                    }
                    .setOnCancelListener {
                        startHomeActivity()
                    }
                    .create().show()
        } else {
            login_btn.isEnabled = true
            label_login_sign_in.visibility = View.VISIBLE
            progress_login_sign_in.visibility = View.GONE
        }
    }

    override fun onFingerprintConfirmationSuccess() {
        Utils.logFirebaseEvent(firebaseAnalytics, "fingerprint_enabled_at_login")
        // Any value other than null or "false" enables the fingerprint button. Credentials are
        // then saved by startHomeActivity, because this path runs after a typed login.
        StaticPreferences.useFingerprint = "true"
        startHomeActivity()
    }

    /**
     * Replays stored credentials through the same initLogin as a typed login. Setting
     * isLoggingInWithFingerprint first stops them from being saved again and skips the enrollment
     * prompt.
     */
    override fun onFingerprintAuthenticationSuccess() {
        login_btn.isEnabled = false
        label_login_sign_in.visibility = View.GONE
        progress_login_sign_in.visibility = View.VISIBLE
        val storedUsername = SecurePreferences.getStringValue(USERNAME, null)
        val storedPassword = SecurePreferences.getStringValue(PASSWORD, null)
        if (storedUsername != null && storedPassword != null) {
            isLoggingInWithFingerprint = true
            (presenter as LoginPresenter).previousUserName = UserPrefs.userName
            presenter.initLogin(storedUsername, storedPassword)
        } else {
            Toast.makeText(this, getString(R.string.fingerprint_auth_with_credentials_failure), Toast.LENGTH_SHORT).show()
        }
    }

    private fun storeLoginInfo() {
        // Saves the typed credentials; the fields are read when the login succeeds, not when the
        // request was sent.
        if(!isLoggingInWithFingerprint) {
            SecurePreferences.setValue(USERNAME, username_text.text.toString())
            SecurePreferences.setValue(PASSWORD, password_text.text.toString())
        }
    }
}
