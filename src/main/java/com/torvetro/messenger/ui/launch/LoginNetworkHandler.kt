/*
 * Drives the sign-in flow against two services and reports progress through one optional listener.
 * A login runs as a chain of asynchronous callbacks: fetch the auth redirect and state, post the
 * credentials, trade the returned code for an SKD token, trade that for a messenger token, then
 * load the profile. Each step starts only from the previous step's success. Results are written to
 * UserPrefs and read back by later calls, so the tokens and the current school act as shared
 * state. The remaining methods check token status and pick which school and term to activate.
 */
package com.torvetro.messenger.ui.launch

import android.util.Log
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.ui.launch.schoolslist.SetSchoolResponseModel
import com.torvetro.messenger.utils.SkedulaService
import com.torvetro.messenger.utils.Utils
import java.util.Timer
import kotlin.concurrent.schedule
import retrofit2.Response

class LoginNetworkHandler (private val service: LaunchService, private val skedulaService: SkedulaService) {
    // Credentials held until the auth redirect/state has been fetched
    private var userName = ""
    private var password = ""
    /**
     * The single receiver for every outcome; when it is null, results are still saved to UserPrefs
     * but nobody is told.
     */
    var listener: LoginEventListener? = null
    /**
     * Every hook is a no-op by default except onProfileSuccess, which each subclass must implement
     * because it ends the login chain.
     */
    abstract class LoginEventListener {
        open fun onAuthServerSuccess() {}
        open fun notifyActive() {}
        open fun onSchoolIdsRetreived(schoolIds: ArrayList<String>) {}
        open fun initializeSchool(schoolId: String, termId: String, schoolName: String) {}
        open fun notifyGoToSchoolList() {}
        open fun notifyInitializeFailure(message: String) {}
        abstract fun onProfileSuccess()
        open fun notifyExpired() {}
        open fun logout() {}
    }

    fun getRedirectAndState(presenter: BasePresenter<*>) {
        skedulaService.getLoginRedirect().enqueue(object : IOCallback<AuthRedirectModel>() {
            override fun success(response: Response<AuthRedirectModel>) {
                response.body()?.let {
                    UserPrefs.clientId = it.clientId
                    UserPrefs.authState = it.state
                    UserPrefs.authServer = it.authServer
                    // initLogin runs before onFinish blanks the fields, and because authState is
                    // now set it takes the direct branch instead of looping back here.
                    if (userName.isNotEmpty()) {
                        initLogin(userName, password, presenter)
                    }
                    else {
                        listener?.onAuthServerSuccess()
                    }
                }
                // Called directly here; clearing the fields stops a later redirect fetch from
                // replaying old credentials.
                onFinish()
            }
            override fun onFinish() {
                userName = ""
                password = ""
            }
        }, presenter)
    }

    fun initLogin(userName: String, password: String, presenter: BasePresenter<*>) {
        // An auth state is used once: onFinish below blanks it, so a second attempt falls to the
        // else branch and fetches a new one.
        if (UserPrefs.authState.isNotEmpty()) {
            service.getLoginAuthorization(UserPrefs.authServer, userName, password, UserPrefs.clientId, UserPrefs.authState).enqueue(object : IOCallback<UserLoginModel>() {
                override fun success(response: Response<UserLoginModel>) {
                    val code = response.body()?.code
                    val state = response.body()?.state
                    if (code != null && state != null) {
                        // A missing code or state ends the chain with no listener hook fired.
                        exchangeSKDKey(code, state, presenter)
                    }
                    Log.d("InitLogin", response.code().toString())
                    onFinish()
                }
                override fun onFinish() {
                    UserPrefs.authState = ""
                }
            }, presenter)
            // The credentials have already gone into the request above, so the stash is emptied.
            this.userName = ""
            this.password = ""
        }
        else {
            this.userName = userName
            this.password = password
            // For example, a first login with an empty authState stores the credentials, fetches
            // the redirect, and re-enters this method from getRedirectAndState with authState set.
            getRedirectAndState(presenter)
        }
    }

    fun exchangeSKDKey(code: String, state: String, presenter: BasePresenter<*>) {
        skedulaService.postExchangeSKDKey(code, state).enqueue(object : IOCallback<ExchangeModel>() {
            override fun success(response: Response<ExchangeModel>) {
                val key = response.body()?.authToken
                if (key != null) {
                    // Kept so that initializeSchoolAgain can later ask for a fresh messenger token
                    // without the credentials.
                    UserPrefs.skdAuthToken = key
                    exchangeMsgKey(key, presenter)
                }
                Log.d("ExchangeSKD", response.code().toString())
            }
        }, presenter)
    }

    fun exchangeMsgKey(accessToken: String, presenter: BasePresenter<*>) {
        service.postExchangeMsgKey(accessToken).enqueue(object : IOCallback<ExchangeModel>() {
            override fun success(response: Response<ExchangeModel>) {
                val key = response.body()?.apiToken
                if (key != null) {
                    UserPrefs.authToken = key
                    // The stored value ends up with the Bearer prefix, and checkAuthStatus sends
                    // it as it is.
                    UserPrefs.authToken = "Bearer $key"
                    Log.d("ExchangeMSG", response.code().toString())
                    getUserProfileData(presenter)
                }
            }

        }, presenter)
    }

    fun getUserProfileData(presenter: BasePresenter<*>) {
        service.getUserProfile().enqueue(object : IOCallback<UserProfileModel>() {
            override fun success(response: Response<UserProfileModel>) {
                response.body()?.let { returnedUser ->
                    if (UserPrefs.userId != returnedUser.userId) {
                        ViewPrefs.clear()
                    }
                    UserPrefs.userId = returnedUser.userId
                    UserPrefs.userFirstName = returnedUser.firstName ?: ""
                    UserPrefs.userLastName = returnedUser.lastName ?: ""
                    UserPrefs.retrievedSchoolId = returnedUser.schoolId ?: ""
                    // Roles are checked in priority order: superAdmin, teacher, schoolAdmin,
                    // parent, student. A user flagged both teacher and schoolAdmin becomes TEACHER
                    // with alsoAdmin set. When roles is null, the previous userType stays.
                    returnedUser.roles?.let { role ->
                        if (role.superAdmin) {
                            UserPrefs.userType = UserPrefs.UserType.SUPERADMIN
                        }
                        else if (role.teacher) {
                            UserPrefs.userType = UserPrefs.UserType.TEACHER
                            if (role.schoolAdmin) {
                                UserPrefs.alsoAdmin = true
                            }
                        }
                        else if (role.schoolAdmin) {
                            UserPrefs.userType = UserPrefs.UserType.ADMIN

                        }
                        else if (role.parent) {
                            UserPrefs.userType = UserPrefs.UserType.PARENT
                        }
                        else if (role.student) {
                            UserPrefs.userType = UserPrefs.UserType.STUDENT
                        }
                    }

                    // Also fires after a school switch, because initializeSchoolAgain re-runs
                    // exchangeMsgKey, which leads back here.
                    listener?.onProfileSuccess()
                }
            }
        }, presenter)
    }

    fun checkAuthStatus(presenter: BasePresenter<*>) {
        service.getTokenStatus(UserPrefs.authToken).enqueue(object : IOCallback<TokenStatusModel>() {
            override fun success(response: Response<TokenStatusModel>) {
                (response.body() as TokenStatusModel).let {
                    // The session counts as expired when it is inactive or when
                    // Utils.thirtyMinutesBeforeExpiration returns true for its expiration date.
                    if (!it.sessionIsActive || Utils.thirtyMinutesBeforeExpiration(it.sessionExpirationDate)) {
                        listener?.notifyExpired()
                    } else {
                        listener?.notifyActive()
                    }
                }
            }

            override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                // A 403 is read as an expired session and skips the base error handling. Any other
                // client error, like the server and thrown errors below, runs the base handling
                // and then logs the user out.
                if (response.code() == 403) {
                    listener?.notifyExpired()
                } else {
                    super.clientError(response, presenter)
                    listener?.logout()
                }
            }

            override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                super.serverError(response, presenter)
                listener?.logout()
            }

            override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                super.unexpectedError(t, presenter)
                listener?.logout()
            }
        }, presenter)
    }

    fun getSchools(presenter: BasePresenter<*>) {
        skedulaService.getSchools().enqueue(object: IOCallback<ArrayList<SchoolModel>>() {
            override fun success(response: Response<ArrayList<SchoolModel>>) {
                val schoolList = response.body() ?: arrayListOf()
                // Exactly one school is selected automatically. Zero or several schools, including
                // an empty or missing body, send the user to the school list.
                if (schoolList.size == 1) {
                    // Only a LoginPresenter carries the hasOneSchool flag.
                    if (presenter is LoginPresenter) {
                        presenter.hasOneSchool = true
                    }
                    UserPrefs.singleSchoolUser = true
                    UserPrefs.currentSchoolId = schoolList[0].schoolId
                    UserPrefs.currentTermId = schoolList[0].termId
                    UserPrefs.currentSchoolName = schoolList[0].schoolName
                    initializeSchoolAgain(presenter, schoolList[0].schoolId, schoolList[0].termId, schoolList[0].schoolName)
                } else {
                    UserPrefs.singleSchoolUser = false
                    listener?.notifyGoToSchoolList()
                }
            }
        }, presenter)
    }

    fun getSchoolTerm(presenter: BasePresenter<*>, schoolId: String) {
        skedulaService.getSchools().enqueue(object: IOCallback<ArrayList<SchoolModel>>() {
            override fun success(response: Response<ArrayList<SchoolModel>>) {
                var currentSchoolName = ""
                var currentTermId = ""
                // If no school matches or the body is null, the listener still fires, with an
                // empty term id and name.
                response.body()?.let { schoolList ->
                    for (school in schoolList) {
                        if (school.schoolId == schoolId) {
                            currentTermId = school.termId
                            currentSchoolName = school.schoolName
                            // The first match wins.
                            break
                        }
                    }
                }
                listener?.initializeSchool(schoolId, currentTermId, currentSchoolName)
            }
        }, presenter)
    }

    fun getSchoolIds(presenter: BasePresenter<*>) {
        skedulaService.getSchools().enqueue(object: IOCallback<ArrayList<SchoolModel>>() {
            override fun success(response: Response<ArrayList<SchoolModel>>) {
                val schoolList = response.body() ?: arrayListOf()
                val schoolIDs = arrayListOf<String>()
                for (school in schoolList) {
                    schoolIDs.add(school.schoolId)
                }
                // The ids keep the server's order, and an empty list is still delivered.
                listener?.onSchoolIdsRetreived(schoolIDs)
            }
        }, presenter)
    }

    fun initializeSchoolAgain(presenter: BasePresenter<*>, currentSchoolId: String, currentTermId: String, schoolName: String) {
        skedulaService.setSchoolAndTerm(currentSchoolId, currentTermId).enqueue(object : IOCallback<SetSchoolResponseModel>() {
            override fun success(response: Response<SetSchoolResponseModel>) {
                val result = response.body() as SetSchoolResponseModel
                // Only an exact "Success" status counts; any other value goes to the failure
                // branch.
                if (result.status == "Success") {
                    UserPrefs.currentSchoolId = currentSchoolId
                    UserPrefs.currentTermId = currentTermId
                    UserPrefs.currentSchoolName = schoolName
                    // Re-fetch the messenger key shortly after the school switch
                    Timer("Change school", true).schedule(2000) {
                        exchangeMsgKey(UserPrefs.skdAuthToken, presenter)
                    }
                } else {
                    // A failed status with no message is dropped without telling the listener.
                    if (result.message != null) {
                        listener?.notifyInitializeFailure(result.message ?: "")
                    }
                }
            }
        }, presenter)
    }
}
