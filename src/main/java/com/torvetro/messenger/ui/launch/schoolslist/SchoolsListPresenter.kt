/*
 * Drives the school picker: it loads the school list, picks the fingerprint or password prompt,
 * and asks the server to switch school and term. After a two-second delay it restarts login or
 * exchanges the message key. onProfileSuccess then checks whether the server's retrieved school
 * matches the chosen one. The chosen name, id and term sit in fields between the switch request
 * and that check, and reach UserPrefs only on a match, after the local ObjectBox data is wiped.
 */
package com.torvetro.messenger.ui.launch.schoolslist

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.launch.AuthRedirectModel
import com.torvetro.messenger.ui.launch.LoginNetworkHandler
import com.torvetro.messenger.ui.main.announcements.AnnouncementAuthorModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.utils.SkedulaService
import de.adorsys.android.securestoragelibrary.SecurePreferences
import io.objectbox.BoxStore
import kotlin.concurrent.schedule
import retrofit2.Response
import java.util.Timer

class SchoolsListPresenter(private val networkHandler: LoginNetworkHandler,
                           private val skedulaService: SkedulaService,
                           val boxStore: BoxStore) : LoginNetworkHandler.LoginEventListener(), SchoolsListContract.Presenter {


    /**
     * Counts initializeSchoolAgain retries: six retries run (while it goes from 0 to 6), then the
     * next mismatch shows the failure dialog and resets it to 0.
     */
    private var numberOfInitializationTries = 0
    override var call: IOCall<*>? = null
    override lateinit var view: SchoolsListContract.View

    /**
     * These three fields are set only after the server answers "Success". They are copied to
     * UserPrefs only once the retrieved school id matches currentSchoolId.
     */
    private var currentSchoolName = ""
    private var currentSchoolId = ""
    private var currentTermId = ""

    /**
     * Holds the last list from getSchools and is used to turn the retrieved school id back into a
     * name. It stays empty until that call succeeds.
     */
    private var currentSchoolList = arrayListOf<SchoolModel>()

    private val PASSWORD = "PASSWORD"
    private val USERNAME = "USERNAME"


    override fun updateUIOnCallFailure() {
        view.syncComplete()
        view.showErrorMessage()
    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
        view.hideLoadingSpinnerDialog()
    }

    private fun updateAdapter(schoolsList: ArrayList<SchoolModel>) {
        view.updateData(schoolsList)
    }

    override fun getSchools() {
        skedulaService.getSchools().enqueue(object : IOCallback<ArrayList<SchoolModel>>() {
            override fun success(response: Response<ArrayList<SchoolModel>>) {
                // A null body counts as an empty list, so the adapter is cleared rather than left
                // stale.
                val schoolsList = response.body() ?: arrayListOf()
                currentSchoolList = schoolsList
                view.syncComplete()
                view.hideErrorMessage()
                // With exactly one school, the user is marked single-school and that school is
                // selected without a tap. Zero or several schools only fill the list.
                if (schoolsList.size == 1) {
                    updateAdapter(schoolsList)
                    UserPrefs.singleSchoolUser = true
                    view.selectOnlySchool(schoolsList[0])
                } else {
                    updateAdapter(schoolsList)
                }
            }
        }, this)
    }

    override fun checkCredentials() {
        val userName = SecurePreferences.getStringValue(USERNAME, null)
        val password = SecurePreferences.getStringValue(PASSWORD, null)
        // Fingerprint is offered only when the flag string is "true", both stored credentials are
        // non-empty, and the device has a sensor with an enrolled print. Every other case shows
        // the password dialog.
        if (StaticPreferences.useFingerprint == "true") {
            if (userName != null && userName.isNotEmpty()
                    && password != null && password.isNotEmpty()
                    && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                view.showFingerprintDialog()
            } else {
                view.showPasswordDialog()
            }
        } else {
            view.showPasswordDialog()
        }
    }

    override fun setSchoolAndTerm(schoolName: String, schoolId: String, termId: String, fromHome: Boolean, userName: String?, password: String?) {
        view.showLoadingSpinnerDialog()
        // Makes this presenter the login listener so profile events reach onProfileSuccess. It is
        // detached again once the school matches.
        networkHandler.listener = this
        skedulaService.setSchoolAndTerm(schoolId, termId).enqueue(object : IOCallback<SetSchoolResponseModel>() {

            override fun success(response: Response<SetSchoolResponseModel>) {
                val data = response.body() as SetSchoolResponseModel
                when (data.status) {
                    "Success" -> {
                        currentSchoolName = schoolName
                        currentSchoolId = schoolId
                        currentTermId = termId

                        // The timer runs on a daemon thread. With fromHome and both credentials
                        // passed in, it logs in with them. With fromHome and neither passed, it
                        // uses the stored ones. Anything else, including fromHome with only one
                        // passed, just exchanges the message key using the saved auth token.
                        Timer("Change school", true).schedule(2000) {
                            if (fromHome && userName != null && password != null) {
                                restartFullLogin(userName, password)
                            } else if (fromHome && userName == null && password == null) {
                                val storedUserName = SecurePreferences.getStringValue(USERNAME, null)
                                val storedPassword = SecurePreferences.getStringValue(PASSWORD, null)
                                // If either stored credential is missing, nothing further is
                                // started.
                                if (storedUserName != null && storedPassword != null) {
                                    restartFullLogin(storedUserName, storedPassword)
                                }
                            } else {
                                networkHandler.exchangeMsgKey(UserPrefs.skdAuthToken, this@SchoolsListPresenter)

                            }
                        }
                    }
                    else -> {
                        // Any status other than exactly "Success" leaves the current* fields
                        // untouched and only toasts the server message, if there is one. The view
                        // must be a Context here.
                        data.message?.let {
                            Toast.makeText(view as Context, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }, this)
    }

    override fun restartFullLogin(username: String, password: String) {
        // Does nothing when no view has been attached, since the callbacks use it.
        if (this::view.isInitialized) {
            skedulaService.getLoginRedirect().enqueue(object : IOCallback<AuthRedirectModel>() {
                override fun success(response: Response<AuthRedirectModel>) {
                    // Login starts only when the redirect call returns a body; the body's content
                    // is not used.
                    response.body()?.let {
                        initLogin(username, password)
                    }
                }
            }, this)


        }
    }

    fun initLogin(userName: String, password: String) {
        networkHandler.initLogin(userName, password, this)
    }

    override fun onProfileSuccess() {
        // A mismatch means the server has not yet switched to the requested school.
        if (currentSchoolId != UserPrefs.retrievedSchoolId) {
            // Retry initializing the chosen school a few times before giving up
            if (numberOfInitializationTries > 5) {
                numberOfInitializationTries = 0
                // With no saved school or term there is nothing to fall back on, so both are
                // blanked and the user must choose again.
                if (UserPrefs.currentSchoolId == "" || UserPrefs.currentTermId == "") {
                    UserPrefs.currentSchoolId = ""
                    UserPrefs.currentTermId = ""
                    showSchoolSwitchingFailureDialog("School selection failure",
                            "Couldn't select $currentSchoolName." +
                                    " Make sure that your school has enabled the use of Messenger." +
                                    " Please select another school or try again later.")
                } else {
                    // Otherwise the retrieved school is looked up in the cached list. If it is
                    // absent, an empty name goes into both the message and UserPrefs.
                    val retrievedSchool = getRetrievedSchoolName(UserPrefs.retrievedSchoolId)
                    showSchoolSwitchingFailureDialog("School selection failure",
                            "Couldn't select $currentSchoolName." +
                                    " Make sure that your school has enabled the use of Messenger." +
                                    " Please try again later. $retrievedSchool is now selected.")
                    UserPrefs.currentSchoolName = retrievedSchool
                }
            } else {
                numberOfInitializationTries += 1
                networkHandler.initializeSchoolAgain(this, currentSchoolId, currentTermId, currentSchoolName)
            }
        } else {
            // Cached messages, channels, notifications, users and authors belong to the previous
            // school, so they are wiped before the new ids are saved.
            clearBoxesData()
            networkHandler.listener = null

            UserPrefs.currentSchoolName = currentSchoolName
            UserPrefs.currentSchoolId = currentSchoolId
            UserPrefs.currentTermId = currentTermId
            view.startHomeActivity()
        }
    }

    private fun getRetrievedSchoolName(retrievedSchoolId: String): String {
        // Returns the first match, or "" when the list is empty or has no such id.
        currentSchoolList.forEach {
            if (it.schoolId == retrievedSchoolId) {
                return it.schoolName
            }
        }
        return ""
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out and its handler decides what
     * happens next.
     */
    private fun showSchoolSwitchingFailureDialog(title: String, message: String) {
        AlertDialog
                .Builder(view as Context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        dialogInterface?.dismiss()
                        // With no earlier school to fall back on (cleared above), the user picks
                        // again from the list.
                        if (UserPrefs.currentSchoolId == "") {
                            view.hideLoadingSpinnerDialog()
                            return
                        }
                        // Otherwise the presenter adopts the server's retrieved school id.
                        // Re-running onProfileSuccess then takes the matching branch, which clears
                        // the boxes and opens home.
                        currentSchoolId = (UserPrefs.retrievedSchoolId)
                        currentSchoolName = (UserPrefs.currentSchoolName)
                        currentTermId = (UserPrefs.currentTermId)
                        onProfileSuccess()
                    }
                })
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Removes every row from all five boxes; nothing is filtered by school.
     */
    override fun clearBoxesData() {
        val messagesBox = boxStore.boxFor(MessageDBModel::class.java)
        val channelsBox = boxStore.boxFor(ChannelModel::class.java)
        val notificationsBox = boxStore.boxFor(NotificationModel::class.java)
        val usersBox = boxStore.boxFor(ChannelUserModel::class.java)
        val announcementBox = boxStore.boxFor(AnnouncementAuthorModel::class.java)
        messagesBox.removeAll()
        channelsBox.removeAll()
        notificationsBox.removeAll()
        usersBox.removeAll()
        announcementBox.removeAll()
    }
}
