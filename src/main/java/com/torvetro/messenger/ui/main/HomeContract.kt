/*
 * Defines the home screen contract: a presenter that reads the saved home view, syncs school, push
 * and settings data, and clears or updates local boxes, plus an activity-based view that shows a
 * fragment or a push dialog.
 */
package com.torvetro.messenger.ui.main

import androidx.fragment.app.Fragment

import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter

interface HomeContract {

    interface Presenter : BasePresenter<View> {
        fun getFragmentType(): ViewPrefs.HOME_VIEW
        fun getSchoolInfo(schoolId: String)
        fun storePushInfo(enable: Boolean)
        fun query(query: String, page: Int, currentFragment: Fragment)
        fun getUserSettings()
        fun clearBoxesData()
        fun onMessageReadPresenter(channelId: Long?)
    }

    abstract class View: BaseActivity<Presenter>() {
        abstract fun displayFragment(type: ViewPrefs.HOME_VIEW)
        abstract fun triggerPushDialog()
    }
}
