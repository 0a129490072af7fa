/*
 * Runs the launch screen's start-up flow. It compares the installed app version with the server's
 * oldest supported one, then checks the session or logs in through networkHandler, and decides
 * whether to re-initialize a school or open the home screen. Before each network request it
 * registers itself as networkHandler's listener, which calls back into onProfileSuccess,
 * notifyActive or notifyExpired, and it clears the listener before going home. The retry counter,
 * the school-switch flag and the school ids in UserPrefs are shared across these callbacks, and
 * view must be set before any of them runs.
 */
package com.torvetro.messenger.ui.launch

import android.content.pm.PackageManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementAuthorModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.utils.Utils

import io.objectbox.BoxStore

import java.io.IOException

import retrofit2.Response

class LaunchPresenter(
    val boxStore: BoxStore,
    private val networkHandler: LoginNetworkHandler,
    private val service: LaunchService
) : LoginNetworkHandler.LoginEventListener(), LaunchContract.Presenter {

    override var call: IOCall<*>? = null
    override lateinit var view: LaunchContract.View
    /**
     * Counts back-to-back initializeSchool attempts. Calls one to six raise it to 6, and the
     * seventh call sees 6 > 5 and shows the switch dialog if the ids differ.
     */
    private var numberOfInitializationTries = 0
    /**
     * Set by getSchoolTermAndInitialize. It stops onProfileSuccess from re-initializing, and it
     * makes onProfileSuccess clear the local boxes once before going home.
     */
    private var switchingSchools = false

    override fun checkExpired() {
        // The listener is set before the request so that the status callbacks reach this
        // presenter.
        networkHandler.listener = this
        networkHandler.checkAuthStatus(this)
    }

    override fun makeAuthCall() {
        // view is lateinit, so the call is skipped until a view has been attached rather than
        // failing on access.
        if (::view.isInitialized) {
            networkHandler.listener = this
            networkHandler.getRedirectAndState(this)
        }
    }

    override fun checkIfUpdateNeeded() {
        // The installed version name is read from the package manager only while the cached value
        // is empty.
        if (UserPrefs.versionName.isEmpty()) {
            try {
                val packageInfo = view.packageManager.getPackageInfo(view.packageName, 0)
                UserPrefs.versionName = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }

        service.getOldestSupportedVersion().enqueue(object : IOCallback<MobileVersionWrapperModel>() {
            override fun success(response: Response<MobileVersionWrapperModel>) {
                val wrapper = response.body()
                // A missing body or field gives an empty version string.
                val supportedVersion = wrapper?.run { oldestSupportedVersions.android } ?: ""
                val userMessage = wrapper?.userMessage

                val supportedCurrent = Utils.getVersionNumbers(supportedVersion)
                val installedVersion = Utils.getVersionNumbers(UserPrefs.versionName)

                var installedIsLower = false
                // Compares part by part and stops at the first difference. For supported 2.5
                // against installed 2.4.1, 5 > 4 marks installed as lower. For 2.3.0 against
                // 2.4.1, 3 < 4 stops with installed not lower.
                for (i in supportedCurrent.indices) {
                    if (supportedCurrent[i] > installedVersion[i]) {
                        installedIsLower = true
                        break
                    } else if (supportedCurrent[i] < installedVersion[i]) {
                        break
                    }
                }

                // The dialog also appears when no update is forced but the server sent a message,
                // and installedIsLower tells the view which case applies.
                if (installedIsLower || !userMessage.isNullOrEmpty()) {
                    view.displayUpdateDialog(userMessage, installedIsLower)
                } else {
                    view.continueWithLogin()
                }
            }

            // Each failure of the version check still calls continueWithLogin, so start-up is
            // never blocked by it.
            override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                super.clientError(response, presenter)

                view.continueWithLogin()
            }

            override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                super.networkError(e, presenter)

                view.continueWithLogin()
            }

            override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                super.serverError(response, presenter)

                view.continueWithLogin()
            }

            override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                super.unexpectedError(t, presenter)

                view.continueWithLogin()
            }
        }, this@LaunchPresenter)
    }

    override fun onAuthServerSuccess() {
        view.startLoginActivity()
    }

    override fun onProfileSuccess() {
        // Re-initializes when a stored school and term differ from the school the server returned,
        // unless a user-chosen switch is already in progress.
        if (UserPrefs.currentSchoolId.isNotEmpty()
            && UserPrefs.currentTermId.isNotEmpty()
            && UserPrefs.currentSchoolId != UserPrefs.retrievedSchoolId
            && !switchingSchools) {

            networkHandler.initializeSchoolAgain(this,
                UserPrefs.currentSchoolId, UserPrefs.currentTermId, UserPrefs.currentSchoolName)
        } else {
            numberOfInitializationTries = 0
            if (switchingSchools) {
                switchingSchools = false

                clearBoxesData()
            }

            // The listener is dropped before leaving, so later network events no longer reach this
            // presenter.
            networkHandler.listener = null
            view.startHomeActivity()
        }
    }

    override fun getSchoolTermAndInitialize(schoolId: String) {
        switchingSchools = true

        networkHandler.listener = this
        networkHandler.getSchoolTerm(this, schoolId)
    }

    override fun initializeSchool(schoolId: String, termId: String, schoolName: String) {
        if (schoolId.isNotEmpty() && termId.isNotEmpty()) {
            // After repeated attempts for a school other than the retrieved one, it stops retrying
            // and asks the user to fall back.
            if (numberOfInitializationTries > 5
                && UserPrefs.retrievedSchoolId != schoolId) {

                numberOfInitializationTries = 0
                showSwitchSchoolFromWebDialog()
            } else {
                numberOfInitializationTries++
                networkHandler.initializeSchoolAgain(this, schoolId, termId, schoolName)
            }
        } else {
            // Empty school or term ids skip initialization and go straight home.
            view.startHomeActivity()
        }
    }

    private fun showSwitchSchoolFromWebDialog() {
        AlertDialog.Builder(view)
            .setTitle(view.getString(R.string.dialog_switch_school_from_web_title))
            .setMessage(view.getString(R.string.dialog_switch_school_from_web_content))
            .setPositiveButton(R.string.ok) { dialog, which ->
                dialog?.dismiss()
                // Reverts to the school the server returned before logging out.
                UserPrefs.currentSchoolId = UserPrefs.retrievedSchoolId
                logout()
            }
            .setCancelable(false)
            .create().show()
    }

    override fun updateUIOnCallFailure() {
        view.updateUIOnCallFailure()
    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }

    override fun login(username: String, password: String) {
        if (::view.isInitialized) {
            networkHandler.listener = this
            networkHandler.initLogin(username, password, this)
        }
    }

    override fun notifyInitializeFailure(message: String) {
        Toast .makeText(view, message, Toast.LENGTH_SHORT).show()
    }

    override fun notifyActive() {
        networkHandler.listener = null
        view.startHomeActivity()
    }

    override fun notifyExpired() {
        view.performReLogin()
    }

    override fun logout() {
        view.logoutUser(true)
        view.showAutoLoginFailDialogAndLogout()
    }

    /**
     * On OK it falls back to the retrieved school. Because the ids then match, onProfileSuccess
     * takes its home branch.
     */
    private fun showSchoolSwitchingFailureDialog(title: String, message: String) {
        AlertDialog.Builder(view)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, which ->
                dialog?.dismiss()
                UserPrefs.currentSchoolId = UserPrefs.retrievedSchoolId
                onProfileSuccess()
            }
            .setCancelable(false)
            .create().show()
    }

    /**
     * Empties five local ObjectBox boxes, which onProfileSuccess does after a school switch so
     * that rows from the previous school are not shown.
     */
    override fun clearBoxesData() {
        val messageBox = boxStore.boxFor(MessageDBModel::class.java)
        val channelBox = boxStore.boxFor(ChannelModel::class.java)
        val notificationBox = boxStore.boxFor(NotificationModel::class.java)
        val channelUserBox = boxStore.boxFor(ChannelUserModel::class.java)
        val announcementAuthorBox = boxStore.boxFor(AnnouncementAuthorModel::class.java)

        messageBox.removeAll()
        channelBox.removeAll()
        notificationBox.removeAll()
        channelUserBox.removeAll()
        announcementAuthorBox.removeAll()
    }
}
