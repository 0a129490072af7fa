/*
 * Pairs the announcements screen with its presenter: the fragment side accepts an adapter, new
 * data, an end-of-data signal and a sync result, while the presenter side handles resume, adapter
 * requests and page loads.
 */
package com.torvetro.messenger.ui.main.announcements

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter

class AnnouncementContract {
    abstract class Fragment : BaseFragment<AnnouncementContract.Presenter>() {
        abstract fun setAdapter(adapter: AnnouncementAdapter)
        abstract fun updateData(data: List<AnnouncementModel>)
        abstract fun noMoreDataToLoad(noAnnouncements: Boolean)
        abstract fun syncComplete(lastPagePulled: Int?)
    }

    interface Presenter: BasePresenter<AnnouncementContract.Fragment> {
        fun resume()
        fun requestAdapter()
        fun requestMoreData(page: Int)
    }
}
