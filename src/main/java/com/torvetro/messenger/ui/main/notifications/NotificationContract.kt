/*
 * Pairs an abstract notifications fragment with the presenter that drives it, each typed by the
 * other through the BaseFragment and BasePresenter generics. The presenter hands the fragment an
 * adapter, notification lists, and loading or empty-state signals. The fragment calls the
 * presenter for pause and resume, paging, search filtering and resending.
 */
package com.torvetro.messenger.ui.main.notifications

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel

interface NotificationContract {

    abstract class Fragment : BaseFragment<Presenter>() {

        abstract fun setAdapter(adapter: NotificationsAdapter)
        abstract fun updateData(notifications: MutableList<NotificationModel>)
        abstract fun displayLoader()
        abstract fun noMoreDataToLoad(noNotifications: Boolean)
        abstract fun syncComplete(page: Int?)
        abstract fun noData()
        abstract fun noDataOrNetwork()
        abstract fun setCurrentQuery(query: String)

    }

    interface Presenter : BasePresenter<Fragment> {

        fun pause()

        fun resume()

        fun requestAdapter()

        fun getNotificationList(currentPage: Int)

        fun updatePendingNotifications()

        fun filterNotificationBox(query: String)

        /**
         * The notification being resent is passed whole, alongside the chosen recipient and
         * classroom lists; message is nullable, matching NotificationModel.message.
         */
        fun reSendNotifications(selectedRecipients: ArrayList<NotifRecipientModel>, selectedClassrooms: ArrayList<NotifClassroomModel>,
                                notificationType: String, message: String?, notification: NotificationModel)

    }

}
