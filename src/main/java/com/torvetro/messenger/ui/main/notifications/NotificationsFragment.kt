/*
 * Shows a paged list of notifications in a RecyclerView and drives the paging through an injected
 * presenter that calls back into this fragment. Once the view exists, the fragment registers
 * itself as the presenter's view and asks for an adapter. The presenter then supplies data through
 * updateData or setAdapter and reports each finished fetch through syncComplete. Two flags gate
 * fetching: isNotifListUpdateFinished blocks a new request while one is in flight, and
 * isThereDataToLoad stops requests once noMoreDataToLoad arrives. A fetch starts either when the
 * list is scrolled to its bottom or when syncComplete chains the next page.
 */
package com.torvetro.messenger.ui.main.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsActivity
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.Utils
import org.koin.android.ext.android.inject

class NotificationsFragment : NotificationContract.Fragment() {

    /**
     * The presenter is resolved through Koin, so it comes from the dependency graph rather than
     * being built here.
     */
    override val presenter: NotificationContract.Presenter by inject()
    /**
     * Zero-based index of the last synced page; reaching the bottom of the list requests
     * currentPage + 1.
     */
    private var currentPage = 0
    /**
     * Listener to notify activity about any action that was taken on the fragment
     */
    private var mListener: OnFragmentInteractionListener? = null
    //Used to know which search was requested
    private var currentQuery = ""
    /**
     * Lets syncComplete run its one-time counter reset and keyboard hide only on the first
     * completed sync.
     */
    private var firstTimeDisplayingFragment = true
    //once the user reaches the end of the screen this value is set to false so
    //it wont activate another update until we get the response data from the previous query
    private var isNotifListUpdateFinished = true
    //the api will send us when no more data to load so we wont keep asking the server for notifications
    private var isThereDataToLoad = true

    /**
     * Installs the adapter the presenter builds; requireView means this must only be called while
     * the fragment's view exists.
     */
    override fun setAdapter(adapter: NotificationsAdapter) {
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun setCurrentQuery(query: String) {
        currentQuery = query
    }

    /**
     * Called when a page fetch ends; a null lastPagePulled leaves no page number to copy, so the
     * counter just advances by one.
     */
    override fun syncComplete(lastPagePulled: Int?) {
        requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.GONE
        isNotifListUpdateFinished = true
        if (lastPagePulled != null)
            currentPage = lastPagePulled
        else
            currentPage++
        if (firstTimeDisplayingFragment) {
                // On the first sync the counter is forced back to 0 whatever page was reported, so
                // the next scroll asks for page 1.
                currentPage = 0
            Utils.hideKeyboard(activity)
            firstTimeDisplayingFragment = false
        }

        //Keep pulling the next page while the adapter holds more items than the pages synced so far
        val adapter = requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter
        // Example with a page size of 10 and 35 items after page 1 is reported: (35 - 1) / 10 = 3,
        // 1 < 3 and 35 > 12, so page 2 is fetched. Once page 3 is reported, 3 < 3 fails and
        // chaining stops. With a page size of 10, lists of 12 items or fewer never chain.
        if (adapter != null && lastPagePulled != null && lastPagePulled <
            (adapter.itemCount - 1) / NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD &&
            adapter.itemCount > NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD + 2) {
            // Cleared like a scroll request's, so a scroll does not fetch the same page meanwhile
            isNotifListUpdateFinished = false
            presenter.getNotificationList(lastPagePulled + 1)
        }
    }

    /**
     * Reloads from the first page, with runOnUiThread putting the request on the main thread;
     * nothing runs if the fragment has no activity.
     */
    override fun pullDataAfterDisconnection() {
        activity?.runOnUiThread {
            presenter.getNotificationList(0)
        }
    }

    override fun displayLoader() {
        requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.VISIBLE
    }

    override fun noData() {
    }

    override fun noDataOrNetwork() {
    }

    /**
     * isThereDataToLoad is only ever set to false, so once this runs, scroll-triggered fetches
     * stop for the life of this fragment instance. The adapter is also flagged and fully redrawn.
     * The empty-list message is shown only when noNotifications is true.
     */
    override fun noMoreDataToLoad(noNotifications: Boolean) {
        isThereDataToLoad = false
        val adapter = requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter as NotificationsAdapter?
        adapter?.noMoreDataToLoad = true
        adapter?.notifyDataSetChanged()
        requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.GONE
        if (noNotifications) {
            requireView().findViewById<TextView>(R.id.no_notifications_message)?.text = getString(R.string.no_notifications_message)
            requireView().findViewById<TextView>(R.id.no_notifications_message)?.visibility = View.VISIBLE
        }
        else requireView().findViewById<TextView>(R.id.no_notifications_message)?.visibility = View.GONE
    }

    /**
     * The first call builds the adapter with its click listener. Later calls pass the list to the
     * existing adapter, and an adapter of any other type is left untouched.
     */
    override fun updateData(data: MutableList<NotificationModel>) {
        val adapter = requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter
        if (adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter =
                NotificationsAdapter(data, object : NotificationsAdapter.NotificationClickListener {
                    override fun clickNotification(
                        notificationIds: String,
                        notificationType: String,
                        message: String?
                    ) {
                        // A sent notification opens the details screen, passing its ids, type and
                        // message as extras under these keys.
                        val intent = Intent(activity, NotificationDetailsActivity::class.java)
                        intent.putExtra("notificationIds", notificationIds)
                        intent.putExtra("notificationType", notificationType)
                        intent.putExtra("message", message)
                        activity?.startActivity(intent)
                    }

                    override fun clickUnsentNotification(
                        recipientsSelected: ArrayList<NotifRecipientModel>,
                        classroomsSelected: ArrayList<NotifClassroomModel>,
                        notificationType: String,
                        message: String?,
                        notification: NotificationModel
                    ) {
                        // An unsent notification goes back to the presenter for resending,
                        // together with the recipients and classrooms the adapter reports.
                        presenter.reSendNotifications(
                            recipientsSelected,
                            classroomsSelected,
                            notificationType,
                            message,
                            notification
                        )
                    }
                })
        }
        else {
            (adapter as? NotificationsAdapter)?.updateNotifications(data)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        // This runs before onViewCreated assigns presenter.view, so pending notifications are
        // requested before the fragment is registered as the presenter's view.
        presenter.updatePendingNotifications()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the host implements it; otherwise mListener stays null.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is registered before requestAdapter so that the presenter's callbacks reach
        // this fragment.
        presenter.view = this
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any change of scroll state hides the keyboard.
                Utils.hideKeyboard(activity)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires once the list cannot scroll further down. It needs more than one item, no
                // pending request and data still left to load. The flag is cleared here so that
                // repeated scroll events send no duplicate request until syncComplete sets it
                // again.
                if (!recyclerView.canScrollVertically(RecyclerView.VERTICAL)) {
                    if (recyclerView.adapter?.itemCount ?: 0 > 1)
                        if (isNotifListUpdateFinished && isThereDataToLoad) {
                            isNotifListUpdateFinished = false
                            presenter.getNotificationList(currentPage + 1)
                        }
                }
            }
        })
        presenter.requestAdapter()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the presenter follows the fragment lifecycle.
        presenter.pause()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        private const val NOTIFICATIONS = "results"
        private const val PRESENTER = "notificationPresenter"

        /**
         * Creates the fragment with no arguments.
         */
        fun newInstance(): NotificationsFragment {
            return NotificationsFragment()
        }
    }

    /**
     * Hosts implement this so that onAttach stores them in mListener.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
