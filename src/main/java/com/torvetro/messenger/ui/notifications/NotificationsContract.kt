/*
 * Pairs an abstract activity base, which must switch to a given fragment, with a presenter
 * interface that reports which notification fragment to open.
 */
package com.torvetro.messenger.ui.notifications

import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter

interface NotificationsContract {
    abstract class View: BaseActivity<NotificationsContract.Presenter>() {
        abstract fun displayFragment(recipientsSelected: ArrayList<Any>?,
                                         type: ViewPrefs.NOTIFICATON_VIEW)
    }

    interface Presenter: BasePresenter<NotificationsContract.View> {
        fun getFragmentType(): ViewPrefs.NOTIFICATON_VIEW

    }
}
