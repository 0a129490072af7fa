/*
 * Supplies the notification screen's starting fragment type by reading
 * ViewPrefs.lastNotificationView on each call. The call-failure and error-message hooks do nothing
 * here.
 */
package com.torvetro.messenger.ui.notifications

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.ViewPrefs

class NotificationsPresenter(private val notifService: NotificationsService): NotificationsContract.Presenter {
    override var call: IOCall<*>? = null
    override lateinit var view: NotificationsContract.View

    override fun updateUIOnCallFailure() {

    }

    override fun triggerErrorMessage(what: Int, errorCode: Any?, msg: Throwable?) {
    }

    override fun getFragmentType(): ViewPrefs.NOTIFICATON_VIEW {
        return ViewPrefs.lastNotificationView
    }

}
