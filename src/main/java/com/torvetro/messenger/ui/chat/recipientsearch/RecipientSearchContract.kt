/*
 * Defines the recipient search contract. The presenter runs searches and creates or finds
 * channels, and also answers queries from the selected-items adapter. The view is a BaseFragment
 * that receives adapters, data and load-state callbacks.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter

interface RecipientSearchContract {

    interface Presenter : BasePresenter<View>, RecipientSelectedItemsAdapter.RecipientQueryListener {
        fun requestAdapter()
        fun search(query: String)
        fun searchGuardianContacts(query: String)
        fun getOrCreateNewChannel(recipients : ArrayList<NewChannelRecipientModel>)
    }

    abstract class View : BaseFragment<Presenter>() {
        /**
         * The presenter hands over both adapters through this call.
         */
        abstract fun setAdapters(recipientAdapter: RecipientSearchAdapter,
                                 selectedRecipientAdapter: RecipientSelectedItemsAdapter)
        abstract fun updateData(data: MutableList<RecipientModel>)
        abstract fun displayData()
        abstract fun noData()
        abstract fun noDataOrNetwork()
        abstract fun syncComplete()
        abstract fun updateFragmentUIOnCallFailure()
    }


}
