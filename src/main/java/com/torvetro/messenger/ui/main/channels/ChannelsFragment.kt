package com.torvetro.messenger.ui.main.channels

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.FeedbackPromptDialogFragment
import com.torvetro.messenger.ui.app.FeedbackTextDialogFragment
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.utils.Utils
import org.koin.android.ext.android.inject
import java.util.Calendar

class ChannelsFragment : ChannelsContract.Fragment(), FeedbackPromptDialogFragment.FeedbackResultListener,
    FeedbackTextDialogFragment.FeedbackTextResultListener {

    override val presenter: ChannelsContract.Presenter by inject()

    private var mListener: ChannelsFragment.OnFragmentInteractionListener? = null

    private var currentPage = 0
    /** var used to determine if the user is scrolling, in order not to load more messages if they are not scrolling*/
    private var userScrolled = false
    private var currentQuery: String = ""
    /** true until the first sync completes; the first sync resets the page count
     * and later tab switches refresh the adapter **/
    private var firstTimeDisplayingFragment = true
    /** used to load more data once the user is in the bottom of the list and scrolling
     * and only if there is more data to pull **/
    private var isChannelsListUpdateFinished = true

    private var isThereDataToLoad = true

    var isUserLoggingOut = false

    /** dialogs used to prompt the user for feedback**/
    private var feedbackPromptDialogFragment: FeedbackPromptDialogFragment? = null
    private var feedbackTextDialogFragment: FeedbackTextDialogFragment? = null

    companion object {
        private const val PRESENTER = "channelPresenter"
        private const val CHANNELS = "results"

        const val MINIMUM_APP_WAKE_BEFORE_PROMPT = 5
        const val MINIMUM_DAYS_BEFORE_PROMPT = 7
        const val FEEDBACK_STAR_THRESHOLD = 4f
        const val CONVERSATION_RESULT_CODE = 146

        fun newInstance() =
            ChannelsFragment()
    }

    override fun setAdapter(adapter: ChannelsAdapter) {
        // requireView() throws when called before onCreateView or after the view is destroyed.
        this.requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun getAdapter(): ChannelsAdapter? {
        return this.requireView().findViewById<RecyclerView>(R.id.recycler).adapter as ChannelsAdapter?
    }

    override fun setCurrentQuery(query: String) {
        currentQuery = query
    }

    /** Callbacks**/

    override fun syncComplete(lastPagePulled: Int?) {
        this.requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.GONE

        // Clearing this flag re-enables the bottom-of-list load in onScrolled, which sets it to
        // false while a request is in flight.
        isChannelsListUpdateFinished = true
        if (lastPagePulled != null) {
            currentPage = lastPagePulled
        } else {
            // With no page reported, this assumes the sync pulled exactly the next page.
            currentPage += 1
        }
        // The first sync always leaves the page count at 0, whatever page was reported, so later
        // scroll loads start from page 1.
        if (firstTimeDisplayingFragment) {
            currentPage = 0
            Utils.hideKeyboard(this.activity)
            firstTimeDisplayingFragment = false
        }
        var adapter = this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter as ChannelsAdapter?
        //for every sync, check if there is more data to load or if it was the last page of data that we reached
        // will then stop trying to pull more data from the API and shows "no more data/messages" instead
        // of "loading messages"
        if(adapter != null
            && lastPagePulled != null
            && lastPagePulled < (adapter.itemCount-1) / ChannelsPresenter.NUMBER_CHANNELS_TO_LOAD
            && adapter.itemCount > ChannelsPresenter.NUMBER_CHANNELS_TO_LOAD+2
            && isThereDataToLoad) {
            // Only the next page is requested, so a multi-page restore walks forward one page per
            // completed sync. Example: if NUMBER_CHANNELS_TO_LOAD were 20 and the adapter held 41
            // items, (41 - 1) / 20 = 2, so pages 0 and 1 trigger a follow-up sync and page 2 does
            // not. The request is in flight until its syncComplete, as a scroll load is.
            isChannelsListUpdateFinished = false
            presenter.syncWithServer(false, (lastPagePulled +1), "")
        } else {
            hideListBottomLoader()
        }
        if (adapter != null && adapter.itemCount > 0){
            this.requireView().findViewById<TextView>(R.id.no_conversations_message).visibility = View.GONE
        }
    }

    override fun noDataOrNetwork() {
    }

    override fun pullDataAfterDisconnection() {
        // The callback can arrive off the main thread. The resync runs on the UI thread, starts
        // from page 0 with no query, and is skipped while the user is logging out.
        activity?.runOnUiThread {
            if (!isUserLoggingOut) {
                presenter.syncWithServer(false, 0, "")
            }
        }
    }

    private fun hideListBottomLoader() {
        var adapter = this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter as ChannelsAdapter?
        if(adapter != null) { adapter.hideLoadingSpinner = true }
        adapter?.notifyDataSetChanged()
    }

    override fun noData() {
    }

    override fun noMoreDataToLoad(isThereData: Boolean, noConversations: Boolean) {
        isThereDataToLoad = isThereData
        // noMoreDataToLoad stores isThereData, which gates both the scroll load and the follow-up
        // sync in syncComplete.
        var adapter = this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter as ChannelsAdapter?
        if(adapter != null) { adapter.noMoreDataToLoad = !isThereData }
        adapter?.notifyDataSetChanged()
        this.requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.GONE
        // if user has no conversations, then the text should say so
        if (noConversations) {
            this.requireView().findViewById<TextView>(R.id.no_conversations_message).visibility = View.VISIBLE
        } else {
            this.requireView().findViewById<TextView>(R.id.no_conversations_message).visibility = View.GONE
        }
    }

    override fun showBottomLoadingSpinner() {
        var adapter = this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter as ChannelsAdapter?
        if(adapter != null) { adapter.hideLoadingSpinner = false }
        adapter?.notifyDataSetChanged()
    }

    override fun updateData(data: List<ChannelModel>) {
        // check if there is already an adapter set
        var adapter = this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter
        // if there is no adapter set, create one
        if (adapter == null) {
            this.requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter = ChannelsAdapter(data, object : ChannelsAdapter.ChannelClickListener{
                override fun clickChannel(channelId: Long, channelHasUnreadMessages: Boolean) {
                    Utils.logFirebaseEvent(firebaseAnalytics,"open_conversation_from_list")
                    val intent = Intent(this@ChannelsFragment.activity, ChatActivity::class.java)
                    intent.putExtra("channelId", channelId)
                    intent.putExtra("has_unread_messages", channelHasUnreadMessages)
                    // CONVERSATION_RESULT_CODE is used as the request code here, and
                    // onActivityResult checks the returned result code against it.
                    startActivityForResult(intent, ChannelsFragment.CONVERSATION_RESULT_CODE)
                }
            })
        } else {
            // if there is already an adapter, update data for it
            (adapter as? ChannelsAdapter)?.updateChannels(data)
        }
    }

    /**
     * overrides
     */

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_channels, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("ChannelFragment", "onAttach")
        if (context is ChannelsFragment.OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("ChannelFragment", "onViewCreated")
        // The presenter gets this view before any sync callbacks can arrive. Those callbacks call
        // requireView(), which throws if the view does not exist.
        presenter.view = this
        firebaseAnalytics = (activity as BaseActivity<*>).firebaseAnalytics

        // initialise so we can use them later
        feedbackPromptDialogFragment = FeedbackPromptDialogFragment()
        feedbackPromptDialogFragment?.setResultListener(this)
        feedbackTextDialogFragment = FeedbackTextDialogFragment()
        feedbackTextDialogFragment?.setResultListener(this)

        this.requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity)

        this.requireView().findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // a drag marks that the user is scrolling, so more channels
                // can be loaded once the bottom of the list is reached
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // load more channels if we are in the bottom of the list
                if (!recyclerView.canScrollVertically(1) ) {
                    // The list must hold more than one item, no load may be in flight, and the
                    // server must not have reported the end of the data.
                    if (recyclerView.adapter?.itemCount ?: 0 > 1 && isChannelsListUpdateFinished && isThereDataToLoad) {
                        // if we already pulled all the data from the DB or from sync, we should stop asking
                        // and updating the adapter. In that case, userScrolled = false prevent multiple data pulling requests at once
                        if(userScrolled) {
                            userScrolled = false
                            isChannelsListUpdateFinished = false
                            // sync with server only when scrolling in the bottom of the list
                            presenter.syncWithServer(false, (currentPage + 1), currentQuery)
                        }
                    }
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // This stops a drag started before the fragment stopped from triggering a page load once
        // it is visible again.
        userScrolled = false
    }


    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    override fun onResume() {
        super.onResume()
        Log.d("ChannelFragment", "resume")
        presenter.resume()
    }

    /**
     * once the first sync has completed, the list is refreshed
     * every time this fragment becomes visible to the user
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // every time we switch to this tab for any reason, like sending
        // a message, then refresh since presenter.resume wont get triggered
        if (isVisibleToUser && !firstTimeDisplayingFragment) {
            presenter.requestAdapter()
        }
    }

    override fun displayLoader() {
        this.requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.VISIBLE
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /** IMPLEMENTATION OF FEEDBACK METHODS**
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // depending on result from conversation activity, we decide if we display the
        // feedback dialog menu or not
        if (resultCode == CONVERSATION_RESULT_CODE) {
            if (presenter.isUserReadyForFeedbackPrompt()) {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    // reset app wake count
                    StaticPreferences.appWakesForCurrentVersion = 0
                    // update current date in prefs
                    StaticPreferences.lastUserPromptDate = Calendar.getInstance().time.toString()
                    // show native feedback dialog
                    feedbackPromptDialogFragment?.show(fragmentManager, "feedbackPromptDialog")
                }
            }
        }
    }
    /**
     * User callbacks
     */
    override fun onFeedbackPromptRatePlayStore() {
        // Choosing to rate on the store marks the feedback action as done, even if the store page
        // fails to open.
        StaticPreferences.userActionComplete = true
        var version: String

        try {
            // The version defaults to an empty string when it cannot be read. The last rated
            // version is then stored as empty.
            version  = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)?.versionName ?: ""
        } catch (e:  PackageManager.NameNotFoundException) {
            version = ""
            e.printStackTrace()
        }
        StaticPreferences.lastAppVersionRated = version

        val packageName = activity?.packageName
        // The market: scheme needs an installed store app. If no activity handles it, the web URL
        // for the same package is opened instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
        }

    }

    override fun onFeedbackTextSubmit(rating: Float?, feedbackContent: String) {
        presenter.sendFeedback(rating, feedbackContent)
    }

    override fun onFeedbackPromptNegative(rating: Float) {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            // The rating is passed to the dialog after show() is called on the same instance.
            feedbackTextDialogFragment?.show(fragmentManager, "feedbackTextDialog")
            feedbackTextDialogFragment?.setRating(rating)
        }
    }
    override fun onFeedbackPromptLater() {
        // update current date in prefs
        StaticPreferences.lastUserPromptDate = Calendar.getInstance().time.toString()
    }

    override fun onFeedbackTextPromptLater() {
        StaticPreferences.lastUserPromptDate = Calendar.getInstance().time.toString()
    }

    override fun onFeedbackPromptNever() {
        // Opting out is stored the same way from either dialog.
        StaticPreferences.userOptedOut = true
    }

    override fun onFeedbackTextPromptNever() {
        StaticPreferences.userOptedOut = true
    }
}
