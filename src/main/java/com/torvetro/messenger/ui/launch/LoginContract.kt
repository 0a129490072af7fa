/*
 * Contract for the login screen. View is an abstract activity built on BaseActivity, typed to this
 * Presenter, and Presenter is a BasePresenter bound to that View, so each side can call the
 * other's declared operations.
 */
package com.torvetro.messenger.ui.launch

import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter

interface LoginContract {

    abstract class View : BaseActivity<Presenter>() {
        abstract fun startHomeActivity()

        abstract fun deleteFirebaseToken()

        abstract fun clearUserPrefsForNewUser()

        abstract fun checkFingerprintStatus()

        abstract fun showSchoolNotAllowedDialog()

        abstract fun startSchoolListActivity()

        abstract fun updateActivityUIOnCallFailure()
    }

    interface Presenter : BasePresenter<View> {
        fun checkIfUserHasOneSchool()

        fun initLogin(userName: String, password: String)
    }
}
