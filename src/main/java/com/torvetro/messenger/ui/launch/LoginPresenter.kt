/*
 * Drives the login flow between a LoginContract view and LoginNetworkHandler, registering itself
 * as the handler's event listener before starting login. Network callbacks such as
 * onProfileSuccess, onSchoolIdsRetreived and initializeSchool pick the next step by comparing the
 * school stored in UserPrefs with the one the server returned, the typed user name with
 * previousUserName, and whether Utils.isSchoolAllowed accepts the school. Each outcome is another
 * network request, a navigation call on the view, or a blocking dialog. UserPrefs is global state
 * that is read and rewritten throughout, and view must be assigned, and be a Context, before any
 * dialog is shown.
 */
package com.torvetro.messenger.ui.launch

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.utils.Utils

class LoginPresenter(private val networkHandler: LoginNetworkHandler) : LoginContract.Presenter, LoginNetworkHandler.LoginEventListener() {
    override var call: IOCall<*>? = null
    override lateinit var view: LoginContract.View
    private var userNameTyped = ""
    /**
     * Set from outside before the profile arrives; onProfileSuccess consumes it once and resets it
     * to false.
     */
    var hasOneSchool = false
    /**
     * Starts empty, so any non-empty typed name counts as a user change until this is assigned.
     */
    var previousUserName = ""
    /**
     * Counts initializeSchool requests and is reset only when the switch-school dialog is shown.
     */
    var numberOfInitializationTries = 0

    override fun initLogin(userName: String, password: String) {
        // The listener is set before the request starts so that callbacks from this login reach
        // this presenter.
        networkHandler.listener = this
        userNameTyped = userName
        networkHandler.initLogin(userName, password, this)
    }

    override fun updateUIOnCallFailure() {
        view.updateActivityUIOnCallFailure()
    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }

    override fun checkIfUserHasOneSchool() {
        networkHandler.getSchools(this)
    }

    override fun notifyGoToSchoolList() {
        view.startSchoolListActivity()
    }

    override fun onProfileSuccess() {

        // Same user as before, but the stored school differs from the one retrieved with the profile
        if (UserPrefs.currentSchoolId.isNotEmpty() && (UserPrefs.currentSchoolId != UserPrefs.retrievedSchoolId || previousUserName != userNameTyped) && previousUserName == userNameTyped) {
            when {
                Utils.isSchoolAllowed(UserPrefs.currentSchoolId) -> initializeSchool(UserPrefs.currentSchoolId, UserPrefs.currentTermId, UserPrefs.currentSchoolName)
                Utils.isSchoolAllowed(UserPrefs.retrievedSchoolId) -> networkHandler.getSchoolTerm(this, UserPrefs.retrievedSchoolId)
                else -> networkHandler.getSchoolIds(this)

            }
        } else {
            // For a different user, the push token and the previous user's school, term and flags
            // are dropped so none of them carry over.
            if (previousUserName != userNameTyped) {
                view.deleteFirebaseToken()

                UserPrefs.currentSchoolId = ""
                UserPrefs.currentTermId = ""
                UserPrefs.singleSchoolUser = false
                UserPrefs.pushAsked = false
            }

            when {
                hasOneSchool -> {
                    hasOneSchool = false
                    UserPrefs.singleSchoolUser = true
                    if (Utils.isSchoolAllowed(UserPrefs.currentSchoolId)) {
                        view.startHomeActivity()
                    } else {
                        showSchoolNotAllowedDialog()
                    }
                }
                // With no stored school yet, the profile's school is adopted; if it is allowed,
                // the fingerprint check follows, otherwise the user's other schools are fetched.
                UserPrefs.currentSchoolId.isEmpty() && UserPrefs.retrievedSchoolId.isNotEmpty() -> {
                    UserPrefs.currentSchoolId = UserPrefs.retrievedSchoolId
                    if (Utils.isSchoolAllowed(UserPrefs.currentSchoolId)) {
                        view.checkFingerprintStatus()
                    } else {
                        networkHandler.getSchoolIds(this)
                    }
                }
                Utils.isSchoolAllowed(UserPrefs.currentSchoolId) -> view.startHomeActivity()
                else -> networkHandler.getSchoolIds(this)
            }
        }
    }

    private fun showSwitchSchoolFromWebDialog() {
        // The view is cast to Context, so a view that is not a Context throws ClassCastException
        // here.
        AlertDialog.Builder(view as Context)
            .setTitle(view.getString(R.string.dialog_switch_school_from_web_title))
            .setMessage(view.getString(R.string.dialog_switch_school_from_web_content))
            .setPositiveButton(R.string.ok) { di: DialogInterface?, which: Int ->

                di?.dismiss()
                // OK clears the stored user data and resets the login UI; the dialog cannot be
                // cancelled, so this is the only way out.
                view.clearUserPrefsForNewUser()
                view.updateActivityUIOnCallFailure()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    override fun onSchoolIdsRetreived(schoolIds: ArrayList<String>) {
        var found = false
        // Every allowed id triggers its own term request, not only the first, and the dialog
        // appears only when no id is allowed.
        schoolIds.forEach { schoolId ->
            if (Utils.isSchoolAllowed(schoolId)) {
                found = true
                networkHandler.getSchoolTerm(this, schoolId)
            }
        }
        if (!found) {
            showSchoolNotAllowedDialog()
        }
    }

    override fun initializeSchool(schoolId: String, termId: String, schoolName: String) {
        if (schoolId.isNotEmpty() && termId.isNotEmpty()) {
            // After repeated attempts on a school other than the retrieved one, ask the user to switch
            if (numberOfInitializationTries > 5 && UserPrefs.retrievedSchoolId != schoolId) {
                numberOfInitializationTries = 0
                showSwitchSchoolFromWebDialog()
            } else {
                // Starting from 0, six calls raise the count to 6, so the seventh call for a
                // school other than the retrieved one shows the dialog; calls for the retrieved
                // school keep counting.
                numberOfInitializationTries++
                networkHandler.initializeSchoolAgain(this, schoolId, termId, schoolName)
            }
        } else {
            // A missing school or term skips initialization and goes straight to home.
            view.startHomeActivity()
        }
    }

    private fun showSchoolNotAllowedDialog() {
        // Logout runs before the UI reset and the dialog, so prefs are already cleared when the
        // user sees the dialog.
        logUserOut()
        view.updateActivityUIOnCallFailure()
        view.showSchoolNotAllowedDialog()
    }

    private fun logUserOut() {
        // The user name and version fields are saved before clear and restored after it, so they
        // survive logout.
        val storedUserName = UserPrefs.userName
        val storedVersionName = UserPrefs.versionName
        val storedVersionCode = UserPrefs.versionCode

        UserPrefs.clear()

        UserPrefs.userName = storedUserName
        UserPrefs.versionName = storedVersionName
        UserPrefs.versionCode = storedVersionCode
    }

    private fun showSchoolSwitchingFailureDialog(title: String, message: String) {
        AlertDialog.Builder(view as Context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { di: DialogInterface?, which: Int ->
                di?.dismiss()
                // OK falls back to the retrieved school and reruns the profile decision with it.
                UserPrefs.currentSchoolId = UserPrefs.retrievedSchoolId
                onProfileSuccess()

            }
            .setCancelable(false)
            .create()
            .show()
    }

}
