/*
 * Pairs an abstract composer fragment with a presenter interface, each generic over the other
 * through BaseFragment and BasePresenter. The fragment declares display, empty, failure and
 * sync-complete callbacks, and a Boolean check for typed text or added recipients. The presenter
 * supplies the selected-recipients adapter and sends to guardians, classrooms or the whole school.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSelectedItemsAdapter

interface NotificationsComposerContract {
    abstract class Fragment : BaseFragment<FragPresenter>() {
        abstract fun displayData()

        abstract fun updateData(data: List<NotifRecipientModel>?)

        abstract fun noData()

        abstract fun noDataOrNetwork()

        abstract fun setAdapters(selectedRecipientAdapter: NotifRecipientSelectedItemsAdapter)

        abstract fun updateFragmentUIOnCallFailure()

        abstract fun syncComplete()

        abstract fun didUserTypeTextOrAddRecipients(): Boolean
    }

    interface FragPresenter : BasePresenter<Fragment> {

        fun requestAdapter()

        /**
         * Guardian and classroom sends take their own selected model lists, while the school send
         * takes no recipient list.
         */
        fun sendNotificationToGuardians(notificationContent: String, recipientsSelected: ArrayList<NotifRecipientModel>, sendSms: Boolean)

        fun sendNotificationToClassrooms(notificationContent: String, recipientsSelected: ArrayList<NotifClassroomModel>, sendSms: Boolean)

        fun sendNotificationToSchool(notificationData: String, sendSms: Boolean)
    }
}
