/*
 * Pairs the search screen with its presenter. The presenter runs paged channel, notification and
 * announcement searches and answers through the view's callbacks: no data, end of data, sync
 * finished, new results, and no network or data.
 */
package com.torvetro.messenger.ui.main.search

import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter

interface GeneralSearchContract {
    abstract class View: BaseActivity<GeneralSearchContract.Presenter>(){
        abstract fun noData()
        abstract fun noMoreDataToLoad()
        /**
         * lastPagePulled may be null, since the presenter passes along the page field of a
         * response body that may be missing.
         */
        abstract fun syncComplete(lastPagePulled: Int? = 0)
        abstract fun updateData(data : List<Any>)
        abstract fun noDataOrNetwork()
    }
    interface Presenter: BasePresenter<GeneralSearchContract.View>{
        fun searchChannels(page: Int, query:String)
        fun searchNotifications(page: Int, query:String)
        fun searchAnnouncements(page: Int, query:String)
        fun resume()
        fun clearPulledData()
    }
}
