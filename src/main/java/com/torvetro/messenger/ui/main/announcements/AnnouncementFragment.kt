/*
 * Shows a paged list of announcements in a RecyclerView, driven by an injected presenter that this
 * fragment registers itself with once its view exists. Scrolling to the bottom asks the presenter
 * for the page after currentPage, and the presenter answers through updateData, syncComplete and
 * noMoreDataToLoad. Two flags gate paging: isListUpdateFinished blocks a new request while one is
 * pending, and isThereDataToLoad stops all further scroll requests once noMoreDataToLoad has
 * arrived.
 */
package com.torvetro.messenger.ui.main.announcements

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.utils.Utils
import kotlinx.android.synthetic.main.fragment_notifications.view.*
import org.koin.android.ext.android.inject

class AnnouncementFragment: AnnouncementContract.Fragment() {
    override val presenter: AnnouncementContract.Presenter by inject()

    /**
     * Index of the last page taken as loaded; a scroll request asks for currentPage + 1.
     */
    private var currentPage = 0

    private var isListUpdateFinished = true
    private var isThereDataToLoad = true
    private var firstTimeDisplayingFragment = true

    override fun setAdapter(adapter: AnnouncementAdapter) {
        // Dereferences view!!, so this only works after onCreateView has returned.
        view!!.recycler.adapter = adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.view = this

        view.recycler.layoutManager = LinearLayoutManager(activity)
        view.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Runs on every scroll state change, not only when a drag starts.
                Utils.hideKeyboard(activity!!)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reached the bottom of the list: load the next page if nothing is pending
                if (!recyclerView.canScrollVertically(1)) {
                    // The elvis binds tighter than the comparison, so an empty or missing adapter
                    // counts as 0 items, and lists of 0 or 1 items never request more.
                    if (recyclerView.adapter?.itemCount ?: 0 > 1 && isListUpdateFinished && isThereDataToLoad) {
                        // Cleared before the call, so repeated onScrolled events at the bottom do
                        // not send duplicate requests.
                        isListUpdateFinished = false
                        presenter.requestMoreData(currentPage + 1)
                    }
                }
            }
        })

        presenter.requestAdapter()
    }

    override fun syncComplete(lastPagePulled: Int?) {
        view!!.let {
            it.loading_bar?.let {
                it.visibility = View.GONE
            }
        }
        isListUpdateFinished = true

        if (lastPagePulled != null)
            currentPage = lastPagePulled
        else
            currentPage++

        if (firstTimeDisplayingFragment) {
            // On the first sync the counter is reset to 0 whatever page was reported.
            currentPage = 0

            Utils.hideKeyboard(activity!!)

            firstTimeDisplayingFragment = false
        }

        // Chains further requests while the adapter holds more items than the pulled pages cover;
        // with a page size of 10 and 35 items, (35 - 1) / 10 = 3, so lastPagePulled 1 requests
        // page 2.
        view!!.recycler?.adapter?.let { adapter ->
            if (lastPagePulled != null && lastPagePulled < (adapter.itemCount - 1) / AnnouncementPresenter.NUMBER_ANNOUNCEMENTS_TO_LOAD && adapter.itemCount > AnnouncementPresenter.NUMBER_ANNOUNCEMENTS_TO_LOAD + 2) {
                // In flight until its syncComplete, as a scroll request is
                isListUpdateFinished = false
                presenter.requestMoreData(lastPagePulled + 1)
            }
        }
    }

    override fun noMoreDataToLoad(noAnnouncements: Boolean) {
        // Never set back to true here, so scroll paging stays off for this fragment instance.
        isThereDataToLoad = false

        view!!.loading_bar.visibility = View.GONE
        if (noAnnouncements) {
            view!!.no_notifications_message.let {
                it.text = getString(R.string.no_announcements_message)
                it.visibility = View.VISIBLE
            }
        }else {
            view!!.no_notifications_message.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun updateData(data: List<AnnouncementModel>) {
        // The first data creates the adapter; later calls update it, and an adapter of another
        // type is left unchanged.
        val adapter = view!!.recycler?.adapter
        if (adapter == null) {
            view!!.recycler?.adapter = AnnouncementAdapter(data)
        } else {
            (adapter as? AnnouncementAdapter)?.updateAnnouncements(data)
        }
    }
}
