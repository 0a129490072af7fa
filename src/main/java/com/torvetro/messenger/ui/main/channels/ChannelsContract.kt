/*
 * Declares the two sides of the channels screen: a presenter that syncs pages with the server,
 * filters the local channel box by a query and sends feedback, and an abstract fragment that shows
 * the results. Data goes back to the fragment through updateData. Paging and empty states go back
 * through syncComplete, noMoreDataToLoad, noData and noDataOrNetwork.
 */
package com.torvetro.messenger.ui.main.channels

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel

interface ChannelsContract {

    interface Presenter : BasePresenter<Fragment> {
        fun requestAdapter()
        fun resume()
        fun isUserReadyForFeedbackPrompt(): Boolean
        fun sendFeedback(rating: Float?, message: String)
        fun syncWithServer(newMessages: Boolean, page: Int, query: String)
        fun filterChannelBox(query: String)
        /**
         * Implementations that override stop should still reach BasePresenter's stop, as this
         * default does.
         */
        override fun stop() {
            super<BasePresenter>.stop()
        }
    }

    abstract class Fragment : BaseFragment<Presenter>() {

        abstract fun setAdapter(adapter: ChannelsAdapter)
        abstract fun getAdapter(): ChannelsAdapter?

        abstract fun noData()

        abstract fun noDataOrNetwork()

        abstract fun displayLoader()

        abstract fun showBottomLoadingSpinner()

        abstract fun syncComplete(lastPagePulled: Int?)

        abstract fun noMoreDataToLoad(isThereData: Boolean, noConversations: Boolean)

        abstract fun updateData(data: List<ChannelModel>)

        abstract fun setCurrentQuery(query: String)

    }

}
