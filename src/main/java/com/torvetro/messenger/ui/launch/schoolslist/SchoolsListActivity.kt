/*
 * Shows the list of supported schools and switches the user's school when one is picked. On
 * creation the activity registers itself as the presenter's view, builds the loading, fingerprint
 * and password dialogs once, and asks the presenter for schools; the presenter then drives the
 * contract's view methods, which fill the list, hide the spinner and toggle the error text.
 * Picking a different allowed school sets it right away when coming from login. When coming from
 * home, the choice first goes through `presenter.checkCredentials()`, and the fingerprint or
 * password result then sets the school and logs out the socket. `startHomeActivity` closes all
 * dialogs, keeps or wipes typed credentials, and restarts `LaunchActivity` in a new task.
 */
package com.torvetro.messenger.ui.launch.schoolslist

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.ui.launch.FingerprintDialogFragment
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.utils.LoadingSpinnerDialogFragment
import com.torvetro.messenger.utils.Utils

import de.adorsys.android.securestoragelibrary.SecurePreferences

import org.koin.android.ext.android.inject

/**
 * Contains the list of the android app supported schools
 */
class SchoolsListActivity : SchoolsListContract.View(),
        SchoolsListAdapter.SchoolsListEventHandler,
        FingerprintDialogFragment.FingerprintResultListener,
        PasswordDialogFragment.PasswordResultListener {

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Koin's `inject` resolves the presenter lazily, on first access in `onCreate`.
     */
    override val presenter by inject<SchoolsListContract.Presenter>()

    /**
     * Read from the intent extra. It controls the back button, which loading-fragment flag is set,
     * and whether a school change needs credential confirmation.
     */
    private var isStartedFromHome = false
    private var loadingFragment:LoadingSpinnerDialogFragment?= null
    private var fingerprintFragment:FingerprintDialogFragment?= null
    private var passwordFragment:PasswordDialogFragment?= null
    /**
     * Assigned in `selectSchool`. The fingerprint and password callbacks read it, so they must
     * only run after a selection.
     */
    private lateinit var schoolSelected:SchoolModel
    /**
     * Holds credentials typed into the password dialog until `startHomeActivity` either saves them
     * to `SecurePreferences` or clears them.
     */
    private var temporaryUsername = ""
    private var temporaryPassword = ""
    /**
     * Keys under which `storeLoginInfo` writes the credentials into `SecurePreferences`.
     */
    private val PASSWORD ="PASSWORD"
    private val USERNAME ="USERNAME"


    companion object {
        const val INTENT_FROM_HOME = "Intent from home"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is attached before `getSchools` at the end of this method, so the presenter's
        // callbacks reach this activity.
        presenter.view = this
        linearLayoutManager = LinearLayoutManager(this)

        // Each dialog is created once per activity instance and reused for every show and dismiss.
        loadingFragment = LoadingSpinnerDialogFragment()

        fingerprintFragment = FingerprintDialogFragment()
        fingerprintFragment?.setResultListener(this)
        fingerprintFragment?.fingerprintMode = "authentication"

        passwordFragment = PasswordDialogFragment()
        passwordFragment?.setResultListener(this)


        setContentView(R.layout.activity_schools_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.schools_list_activity_title)

        // A missing extra defaults to false, so the activity then behaves as the login-flow
        // screen.
        isStartedFromHome = intent.getBooleanExtra(INTENT_FROM_HOME, false)

        if (isStartedFromHome) {
            loadingFragment?.schoolChangeFromHome = true
            // Show the back button
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            loadingFragment?.schoolChangeFromLogin = true
        }

        presenter.getSchools()
    }

    override fun syncComplete() {
        findViewById<ProgressBar>(R.id.schools_list_loading_spinner).visibility = View.GONE
    }

    override fun showErrorMessage() {
        val adapter = findViewById<RecyclerView>(R.id.recyclerSchools).adapter
        // The error text appears only when nothing is listed yet, so a failed refresh leaves an
        // already shown list in place.
        if (adapter == null || adapter.itemCount == 0) {
            findViewById<TextView>(R.id.schools_list_error_message).visibility = View.VISIBLE
        }
    }

    override fun hideErrorMessage() {
        findViewById<TextView>(R.id.schools_list_error_message).visibility = View.GONE
    }

    override fun updateData(schoolsList: ArrayList<SchoolModel>) {
        // The first call creates the adapter and attaches the layout manager; later calls hand the
        // new list to the existing adapter.
        if (findViewById<RecyclerView>(R.id.recyclerSchools).adapter == null) {
            findViewById<RecyclerView>(R.id.recyclerSchools).adapter = SchoolsListAdapter(schoolsList,this)
            findViewById<RecyclerView>(R.id.recyclerSchools).layoutManager = linearLayoutManager
        } else {
            (findViewById<RecyclerView>(R.id.recyclerSchools).adapter as? SchoolsListAdapter)?.updateSchools(schoolsList)
        }
    }

    override fun selectSchool(school: SchoolModel) {
        schoolSelected = school
        // Choosing the current school skips analytics, credential checks and socket logout, and
        // goes straight home.
        if (UserPrefs.currentSchoolId != school.schoolId) {
            if (isStartedFromHome)
                Utils.logFirebaseEvent(firebaseAnalytics, "change_schools")

            if (Utils.isSchoolAllowed(schoolSelected.schoolId)) {
                // From home the user confirms with the password or fingerprint first; that result
                // then sets the school
                if (isStartedFromHome) {
                    presenter.checkCredentials()
                    return
                }
                // On the login path no credentials are passed, so both username and password are
                // null.
                presenter.setSchoolAndTerm(school.schoolName, school.schoolId, school.termId, isStartedFromHome, null, null)
                socketControl.logOutSocket()

            } else {
                val toast = Toast.makeText(this,
                        getString(R.string.schools_list_school_not_allowed_toast_message),
                        Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {
            startHomeActivity()
        }
    }

    /**
     * A single-school list goes through the same selection logic as a tap.
     */
    override fun selectOnlySchool(school: SchoolModel) {
        selectSchool(school)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {

                onBackPressed()
                true
        }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showLoadingSpinnerDialog() {
        loadingFragment?.show(fragmentManager, "loadingSpinner")
    }

    override fun hideLoadingSpinnerDialog() {
       loadingFragment?.let {
           // The `isAdded` check skips dialogs that were never shown, so dismissing is only
           // attempted on an attached fragment.
           if (it.isAdded) {
               it.dismiss()
           }
       }
    }

    override fun startHomeActivity() {
        loadingFragment?.let {
            if (it.isAdded) {
                it.dismiss()
            }
        }
        passwordFragment?.let {
            if (it.isAdded) {
                it.dismiss()
            }
        }
        fingerprintFragment?.let {
            if (it.isAdded) {
                it.dismiss()
            }
        }
        // The preference is stored as a string and compared to "true". Only then are the typed
        // credentials saved; otherwise they are wiped from memory.
        if(StaticPreferences.useFingerprint == "true"){
            storeLoginInfo()
        } else {
            temporaryPassword = ""
            temporaryUsername = ""
        }

        val intent = Intent(this, LaunchActivity::class.java)
        // `CLEAR_TASK` together with `NEW_TASK` removes this activity and the rest of its task, so
        // Back cannot return to the school list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view on each resume, so presenter callbacks target the instance now in
        // the foreground.
        presenter.view = this
    }

    override fun showFingerprintDialog() {
    fingerprintFragment?.show(supportFragmentManager, "confirmFingerprint")
    }

    override fun showPasswordDialog() {
        passwordFragment?.show(supportFragmentManager, "retypePassword")
    }

    override fun onFingerprintFailure(errorMessage: CharSequence?) {
        // A fingerprint failure turns the preference off. The OK button only dismisses the alert;
        // going home happens only when the alert is cancelled, for example with Back.
        StaticPreferences.useFingerprint = "false"
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.fingerprint_error_canceled)
                .setPositiveButton(R.string.okay) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .setOnCancelListener {
                    startHomeActivity()
                }
        builder.create().show()
    }

    override fun onFingerprintAuthenticationSuccess() {
        // Fingerprint confirmation passes null credentials, so `temporaryUsername` and
        // `temporaryPassword` stay empty and `storeLoginInfo` writes nothing.
        presenter.setSchoolAndTerm(schoolSelected.schoolName, schoolSelected.schoolId, schoolSelected.termId, isStartedFromHome, null, null)
        socketControl.logOutSocket()
    }

    override fun onFingerprintConfirmationSuccess() {

    }

    /**
     * The entered pair is kept for `storeLoginInfo` and also passed to the presenter with the
     * school.
     */
    override fun onPasswordEntered(userName: String, password: String) {
        temporaryUsername = userName
        temporaryPassword = password
        presenter.setSchoolAndTerm(schoolSelected.schoolName, schoolSelected.schoolId, schoolSelected.termId,
                isStartedFromHome, userName, password)
        socketControl.logOutSocket()
    }

    private fun storeLoginInfo(){
        // Both values must be non-empty. For example, after fingerprint success both are "", so
        // neither key is written.
        if(temporaryPassword.isNotEmpty() && temporaryUsername.isNotEmpty()) {
            SecurePreferences.setValue(USERNAME, temporaryUsername)
            SecurePreferences.setValue(PASSWORD, temporaryPassword)
        }
    }
}
