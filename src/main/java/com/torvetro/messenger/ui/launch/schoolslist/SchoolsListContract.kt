/*
 * Defines the contract between the school-list screen and its presenter. The presenter fetches
 * schools, checks credentials and sets the school and term, then drives the view through callbacks
 * for loading, errors, login dialogs and navigation.
 */
package com.torvetro.messenger.ui.launch.schoolslist

import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.app.SchoolModel

import java.util.ArrayList

interface SchoolsListContract {

    /**
     * View is an abstract class rather than an interface because it extends BaseActivity typed
     * with this Presenter, which ties each view to this presenter type.
     */
    abstract class View : BaseActivity<Presenter>() {

        abstract fun updateData(schoolsList: ArrayList<SchoolModel>)
        abstract fun showLoadingSpinnerDialog()
        abstract fun hideLoadingSpinnerDialog()
        abstract fun showErrorMessage()
        abstract fun hideErrorMessage()
        abstract fun showFingerprintDialog()
        abstract fun showPasswordDialog()
        abstract fun startHomeActivity()
        abstract fun selectOnlySchool(school: SchoolModel)
        abstract fun syncComplete()
    }

    interface Presenter : BasePresenter<View> {
        fun setSchoolAndTerm(schoolName: String, schoolId: String, termId: String, fromHome: Boolean, userName: String?, password:String?)
        fun getSchools()
        fun checkCredentials()
        fun clearBoxesData()
        fun restartFullLogin(username: String, password: String)
    }
}
