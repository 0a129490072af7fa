/*
 * Runs a search screen over channels, announcements or notifications, with the mode taken from the
 * launching intent, and pages its results from the injected presenter. Each keystroke clears the
 * presenter's pulled data and, from three characters, asks for page 0. Reaching the bottom of the
 * list asks for the next page. The presenter answers through updateData, syncComplete,
 * noMoreDataToLoad, noData and displayNoNetwork, which share currentPage, currentQuery and two
 * paging flags. Each display method leaves exactly one of five views visible.
 */
package com.torvetro.messenger.ui.main.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.main.announcements.AnnouncementAdapter
import com.torvetro.messenger.ui.main.announcements.AnnouncementModel
import com.torvetro.messenger.ui.main.channels.ChannelsAdapter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationsAdapter
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.Utils
import org.koin.android.ext.android.inject

class GeneralSearchActivity : GeneralSearchContract.View() {

    /**
     * Resolved lazily by Koin; onCreate gives it this activity as its view before any search can
     * start.
     */
    override val presenter: GeneralSearchContract.Presenter by inject()
    /**
     * Only the bottom-scroll path clears this, and only syncComplete sets it back, so a page
     * request whose sync never completes stops all further paging.
     */
    private var isListUpdateFinished = true
    /**
     * Index of the last page loaded; a bottom scroll requests currentPage + 1.
     */
    var currentPage = 0
    /**
     * Compared against "channels", "announcements" and "notifications" in every when below; any
     * other value matches no branch, so no hint, search or adapter is set up.
     */
    private var searchMode = ""
    /**
     * Updated on every text change, including one- and two-character input, and reused as the
     * query for later pages.
     */
    var currentQuery = ""
    /**
     * Cleared by noMoreDataToLoad and set again by moreDataToLoad on each keystroke.
     */
    private var isThereDataToLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        socketControl.registerSocketAuth()

        // Must run before the listeners below can fire, since their searches report back through
        // presenter.view.
        presenter.view = this

        setContentView(R.layout.activity_general_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The caller has to put the mode under the SEARCH_MODE key.
        searchMode = intent.getStringExtra(SEARCH_MODE)

        // Only the three known modes replace the hint text; any other mode keeps the layout's
        // text.
        when (searchMode) {
            "channels" -> findViewById<TextView>(R.id.start_searching_text).setText(R.string.searching_text_messages)
            "announcements" -> findViewById<TextView>(R.id.start_searching_text).setText(R.string.search_text_announcements)
            "notifications" -> findViewById<TextView>(R.id.start_searching_text).setText(R.string.search_text_notifications)
        }

        findViewById<RecyclerView>(R.id.search_recycler).layoutManager =
            LinearLayoutManager(this)

        // Before any typing, only the hint is visible and the list stays hidden.
        displayStartSearchingText()

        findViewById<RecyclerView>(R.id.search_recycler).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, which
                // also holds for a list too short to scroll.
                if (!recyclerView.canScrollVertically(1)) {
                    // Elvis binds tighter than '>', so this reads (count ?: 0) > 1: with no
                    // adapter or at most one item, no next page is requested.
                    if (recyclerView.adapter?.getItemCount() ?: 0 > 1) { //if bottom of scrollview is reached, run code below

                        // isListUpdateFinished stays false from the request until
                        // syncComplete runs, so repeated onScrolled calls at the bottom ask for
                        // each page once. isThereDataToLoad is cleared by noMoreDataToLoad and set
                        // again on every text change.
                        if (isListUpdateFinished && isThereDataToLoad) {
                            isListUpdateFinished = false

                            // The next page reuses currentQuery, so it continues the latest text.
                            when (searchMode) {
                                "channels" -> presenter.searchChannels(
                                    currentPage + 1,
                                    currentQuery
                                )
                                "announcements" -> presenter.searchAnnouncements(
                                    currentPage + 1,
                                    currentQuery
                                )
                                "notifications" -> presenter.searchNotifications(
                                    currentPage + 1,
                                    currentQuery
                                )
                            }
                        }
                    }
                }
            }
        })

        findViewById<EditText>(R.id.search_edittext).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every change restarts the search state, whatever the length of the new text.
            override fun onTextChanged(query: CharSequence?, start: Int, count: Int, after: Int) {

                // Clearing before the new search stops the new query's results from being added to
                // the previous query's data.
                presenter.clearPulledData()

                // Re-enables paging for the new query and clears the adapter's end-of-data flag if
                // an adapter exists.
                moreDataToLoad()

                val queryText = query.toString()
                this@GeneralSearchActivity.currentQuery = queryText

                // Searching starts at three characters; shorter input only shows the spinner
                if (queryText.length >= 3) {
                    displayLoadingSpinner()
                    // A fresh query always starts at page 0, and its paging counts from there
                    // whether or not the presenter reports the page.
                    currentPage = 0
                    when (searchMode) {

                        "channels" -> presenter.searchChannels(0, queryText)
                        "announcements" -> presenter.searchAnnouncements(0, queryText)
                        "notifications" -> presenter.searchNotifications(0, queryText)
                    }
                } else if (queryText.length in 1..2) {
                    // One or two characters show the spinner but send no request; the spinner
                    // stays until a third character triggers a search.
                    displayLoadingSpinner()
                } else if (queryText.isEmpty()){
                    // Deleting all text goes back to the hint; the adapter keeps its old items
                    // while hidden.
                    displayStartSearchingText()
                }
            }

        })
    }

    companion object {
        /**
         * Intent extra key under which callers pass the mode string.
         */
        var SEARCH_MODE = "search_mode"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                Utils.hideKeyboard(this)
                onBackPressed()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    /**
     * Shows only the list. The first call builds the adapter for the current mode, and later calls
     * hand the list to that adapter. The casts are unchecked, so data must hold the model type
     * that matches searchMode.
     */
    override fun updateData(data: List<Any>) {

        findViewById<TextView>(R.id.search_no_network_message).visibility = View.GONE
        findViewById<TextView>(R.id.start_searching_text).visibility = View.GONE
        findViewById<ProgressBar>(R.id.search_loading_spinner).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_data_found).visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_recycler).visibility = View.VISIBLE

        // Null only before the first results arrive; after that the adapter is kept for the whole
        // screen, across new queries.
        if (findViewById<RecyclerView>(R.id.search_recycler)?.adapter == null) {


            when (searchMode) {
                "channels" -> {
                    findViewById<RecyclerView>(R.id.search_recycler)?.adapter =
                            ChannelsAdapter(data as List<ChannelModel>, object: ChannelsAdapter.ChannelClickListener {
                                override fun clickChannel(channelID: Long, channelHasUnreadMessages: Boolean) {

                                    Utils.logFirebaseEvent(firebaseAnalytics, "open_conversation_from_search_results")

                                    val intent = Intent(presenter.view, ChatActivity::class.java)
                                    intent.putExtra("channelId", channelID)
                                    intent.putExtra("has_unread_messages", channelHasUnreadMessages)
                                    presenter.view.startActivity(intent)
                                }
                            })
                    (findViewById<RecyclerView>(R.id.search_recycler)?.adapter as ChannelsAdapter).setIsFromSearch(true)
                }
                "announcements" -> {
                    findViewById<RecyclerView>(R.id.search_recycler)?.adapter =
                            AnnouncementAdapter(data as List<AnnouncementModel>)
                    (findViewById<RecyclerView>(R.id.search_recycler)?.adapter as AnnouncementAdapter).setIsFromSearch(true)
                }
                "notifications" -> findViewById<RecyclerView>(R.id.search_recycler)?.adapter =
                        NotificationsAdapter(data as MutableList<NotificationModel>, object: NotificationsAdapter.NotificationClickListener {
                            override fun clickNotification(notificationIds: String, notificationType: String, message: String?) {
                            }

                            override fun clickUnsentNotification(recipientsSelected: ArrayList<NotifRecipientModel>, classroomsSelected: ArrayList<NotifClassroomModel>, notificationType: String, message: String?, notification: NotificationModel) {
                            }
                        })
            }
        } else {
            // The safe casts mean that an adapter of another type is skipped without error.
            when (searchMode) {
                "channels" -> (findViewById<RecyclerView>(R.id.search_recycler)?.adapter as? ChannelsAdapter)?.updateChannels(
                    data as List<ChannelModel>
                )
                "announcements" -> (findViewById<RecyclerView>(R.id.search_recycler)?.adapter as? AnnouncementAdapter)?.updateAnnouncements(
                    data as List<AnnouncementModel>
                )
                "notifications" -> (findViewById<RecyclerView>(R.id.search_recycler)?.adapter as? NotificationsAdapter)?.updateNotifications(
                    data as MutableList<NotificationModel>
                )
            }
        }

    }

    /**
     * Stops bottom-scroll paging until the next keystroke. Only the channels and notifications
     * adapters get the end flag, and every mode's adapter is redrawn.
     */
    override fun noMoreDataToLoad() {

        isThereDataToLoad = false

        val adapter: RecyclerView.Adapter<*>? =
            findViewById<RecyclerView>(R.id.search_recycler)?.adapter

        when (searchMode) {
            "channels" -> (adapter as? ChannelsAdapter)?.noMoreDataToLoad = true
            "notifications" -> (adapter as? NotificationsAdapter)?.noMoreDataToLoad = true
        }
        // Redraws the rows so the adapter picks up its changed flag; this does nothing while there
        // is no adapter.
        adapter?.notifyDataSetChanged()
    }

    private fun moreDataToLoad() {

        isThereDataToLoad = true

        // Before the first results there is no adapter, so only the field changes.
        val adapter: RecyclerView.Adapter<*>? =
            findViewById<RecyclerView>(R.id.search_recycler)?.adapter

        when (searchMode) {
            "channels" -> (adapter as? ChannelsAdapter)?.noMoreDataToLoad = false
            "notifications" -> (adapter as? NotificationsAdapter)?.noMoreDataToLoad = false
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Ends an outstanding page request so the next bottom scroll can ask for another page.
     */
    override fun syncComplete(lastPagePulled: Int?) {

        isListUpdateFinished = true

        // A reported page wins. For example, lastPagePulled = 2 makes the next scroll ask for page
        // 3, while null moves currentPage from 2 to 3.
        if (lastPagePulled != null)
            currentPage = lastPagePulled
        else
            this.currentPage += 1
    }

    /**
     * Leaves only the "no data found" message visible.
     */
    override fun noData() {
        findViewById<TextView>(R.id.search_no_network_message).visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_recycler).visibility = View.GONE
        findViewById<TextView>(R.id.start_searching_text).visibility = View.GONE
        findViewById<ProgressBar>(R.id.search_loading_spinner).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_data_found).visibility = View.VISIBLE
    }

    override fun displayNoNetwork() {
        // The base class handling runs first; then this screen's views are set so that only the
        // network message shows.
        super.displayNoNetwork()
        findViewById<RecyclerView>(R.id.search_recycler).visibility = View.GONE
        findViewById<TextView>(R.id.start_searching_text).visibility = View.GONE
        findViewById<ProgressBar>(R.id.search_loading_spinner).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_data_found).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_network_message).visibility = View.VISIBLE
    }

    override fun noDataOrNetwork() {
    }

    /**
     * The initial and empty-query state, showing only the hint.
     */
    private fun displayStartSearchingText() {
        findViewById<TextView>(R.id.search_no_network_message).visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_recycler).visibility = View.GONE
        findViewById<TextView>(R.id.start_searching_text).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.search_loading_spinner).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_data_found).visibility = View.GONE
    }

    /**
     * Shown while a query of three or more characters is being searched, and for one- or
     * two-character input.
     */
    private fun displayLoadingSpinner() {
        findViewById<TextView>(R.id.search_no_network_message).visibility = View.GONE
        findViewById<ProgressBar>(R.id.search_loading_spinner).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.search_recycler).visibility = View.GONE
        findViewById<TextView>(R.id.start_searching_text).visibility = View.GONE
        findViewById<TextView>(R.id.search_no_data_found).visibility = View.GONE
    }


}
