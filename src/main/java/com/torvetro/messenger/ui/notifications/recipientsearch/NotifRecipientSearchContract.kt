/*
 * Pairs a presenter with a fragment-based view for recipient search. The presenter takes queries
 * with page numbers and hands both adapters to the view through setAdapters. The view receives
 * results through updateData and displayData and has separate callbacks for no data, no data or
 * network, no more pages and call failure.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter

interface NotifRecipientSearchContract {
    interface Presenter : BasePresenter<View> {
        fun requestAdapter()
        fun query(queryText: String, page: Int)
        fun searchStudentContacts(queryText: String, page: Int, oldList: ArrayList<Any>)
        fun searchClassroomContacts(queryText: String, page: Int, oldList: ArrayList<Any>)
        fun setNotificationAction(action: String?)
        fun setRecipientSelectedType(recipientSelectedType: String)
    }

    /**
     * View is an abstract class rather than an interface because it must extend BaseFragment typed
     * on this Presenter.
     */
    abstract class View : BaseFragment<Presenter>() {
        abstract fun setAdapters(regularRecipient: NotifRecipientSearchAdapter, selectedRecipient: NotifRecipientSelectedItemsAdapter)
        abstract fun updateData(data: ArrayList<Any>)
        abstract fun displayData()
        abstract fun syncComplete()
        abstract fun updateFragmentUIOnCallFailure()

        abstract fun noData()
        abstract fun noDataOrNetwork()
        abstract fun noMoreDataToLoad()

        abstract fun getOldRecipientsSelectedList(): ArrayList<Any>
    }
}
