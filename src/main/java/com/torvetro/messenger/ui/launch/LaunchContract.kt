/*
 * Pairs the launch screen with its presenter. View is an abstract BaseActivity that declares the
 * screen-side steps. Presenter, a BasePresenter for that View, declares the update check, auth,
 * login, term loading and cleanup calls.
 */
package com.torvetro.messenger.ui.launch

import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter

interface LaunchContract {
    abstract class View : BaseActivity<Presenter>() {
        abstract fun continueWithLogin()
        abstract fun showAutoLoginFailDialogAndLogout()
        abstract fun updateUIOnCallFailure()
        /**
         * In LaunchActivity, passing true also calls presenter.makeAuthCall after the prefs are
         * cleared.
         */
        abstract fun logoutUser(andLaunchLogin: Boolean)
        abstract fun displayUpdateDialog(userMessage: String?, isExpired: Boolean)
        abstract fun startHomeActivity()
        abstract fun startLoginActivity()
        abstract fun performReLogin()
    }

    interface Presenter : BasePresenter<View> {
        fun checkIfUpdateNeeded()
        fun makeAuthCall()
        fun checkExpired()
        fun login(userName: String, password: String)
        fun clearBoxesData()
        fun getSchoolTermAndInitialize(schoolId: String)
    }
}
