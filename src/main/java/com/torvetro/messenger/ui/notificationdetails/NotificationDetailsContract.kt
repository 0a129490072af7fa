/*
 * Pairs the notification details screen with its presenter: View is an abstract BaseActivity typed
 * by Presenter, and Presenter is a BasePresenter typed by View. getNotifications starts loading,
 * and onNotificationsLoadingFinished receives the full result.
 */
package com.torvetro.messenger.ui.notificationdetails

import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.notifications.NotificationModel

interface NotificationDetailsContract {




    abstract class View : BaseActivity<Presenter>() {

        abstract fun onNotificationsLoadingFinished(notificationsList: ArrayList<NotificationModel>)
    }



    interface Presenter : BasePresenter<View> {
        
        fun getNotifications(
                notificationIds: ArrayList<String>, notificationType: String)
    }

}
