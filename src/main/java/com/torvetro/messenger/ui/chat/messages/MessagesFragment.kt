/*
 * Shows one chat channel's messages in a chatkit list and passes user actions to an injected
 * presenter, which calls back through the view methods to add, delete or replace list items.
 * newInstance packs the channel data into arguments, and onViewCreated reads them back, builds the
 * adapter and wires the input box to presenter.requestSend. Paging runs through onLoadMore, which
 * asks the presenter for a page, and syncComplete, which records the total and last page and, when
 * the sync ends, saves the last message id and the sync status as JSON maps in UserPrefs before
 * emitting a read flag. presenter.view is set in onViewCreated and again in onResume, before the
 * presenter is asked to do anything.
 */
package com.torvetro.messenger.ui.chat.messages

import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.Utils
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesListAdapter
import kotlinx.android.synthetic.main.fragment_messages.view.*
import org.koin.android.ext.android.inject

class MessagesFragment : MessagesContract.Fragment(),
    MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.OnMessageClickListener<MessageDisplayModel> {
    companion object {
        /**
         * The argument keys written here are read back in onViewCreated and
         * pullDataAfterDisconnection, so a renamed key must change in all three places. The title
         * is only read in pullDataAfterDisconnection.
         */
        fun newInstance(channelId: Long, channelTitle: String?, channelType: String?,
                        channelUsers: ArrayList<ChannelUserModel>, channelHasUnreadMessages: Boolean, switchingSchools: Boolean): MessagesFragment {
            val fragment = MessagesFragment()
            val args = Bundle()
            args.putLong("channelId", channelId)
            args.putString("title", channelTitle)
            args.putString("type", channelType)
            args.putParcelableArrayList("users", channelUsers)
            args.putBoolean("has_unread_messages", channelHasUnreadMessages)
            args.putBoolean("switching_schools", switchingSchools)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * emitChannelMessageRead casts this to MessagesPresenter, so the bound implementation must be
     * that class or that call throws.
     */
    override val presenter: MessagesContract.FragPresenter by inject()
    override var firebaseAnalytics: FirebaseAnalytics? = null

    var adapter: MessagesListAdapter<MessageDisplayModel>? = null
    /**
     * Holds every item passed to the adapter through setMessages and addNewMessage. setMessages
     * uses it to drop duplicates, and syncComplete scans it for the id to save.
     */
    val messages: ArrayList<MessageDisplayModel> = ArrayList()

    /**
     * Total count from the last syncComplete. onLoadMore stops asking for pages once the adapter
     * holds total minus one items.
     */
    private var totalNumberMessages: Long = 0
    /**
     * Null when the presenter reported no page, in which case onLoadMore works out the page from
     * the item count.
     */
    private var lastPagePulled: Int? = 0
    /**
     * Chooses the branch in setMessages. The first non-scrolling batch sets it to true, so later
     * batches are merged rather than added one by one.
     */
    private var isSyncing: Boolean = false
    var channelId: Long = 0
    var channelHasUnreadMessages: Boolean = false
    var lastMessageIdSaved: Long = 0
    var switchingSchools = false
    override var loadingSnackbar: Snackbar? = null
    private var syncCompleted = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_messages, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.view = this
        // Throws ClassCastException if the host activity is not a BaseActivity.
        firebaseAnalytics = (activity as BaseActivity<*>).firebaseAnalytics
        if (arguments != null) {
            channelId = arguments!!.getLong("channelId", 0)
            val channelType = arguments!!.getString("type", "")
            val channelUsers = arguments!!.getParcelableArrayList<ChannelUserModel>("users")
            channelHasUnreadMessages = arguments!!.getBoolean("has_unread_messages", false)
            switchingSchools = arguments!!.getBoolean("switching_schools", false)
            presenter.setChannelData(channelType, channelUsers)
        }

        // The adapter below is new and empty, so the duplicate check in setMessages must start
        // empty too.
        messages.clear()
        val holdersConfig = MessageHolders()
        holdersConfig.setOutcomingTextConfig(
            CustomOutcomingMessageViewHolder::class.java,
            R.layout.item_custom_holder_outcoming_message
        )
        holdersConfig.setIncomingTextConfig(
            CustomIncomingMessageViewHolder::class.java,
            R.layout.item_custom_holder_incoming_message
        )
        // The notification content type gives notification items their own incoming and outgoing
        // layouts. NotificationContentChecker decides which messages use them.
        holdersConfig.registerContentType(
            NotificationContentChecker.NOTIFICATION,
            IncomingNotificationViewHolder::class.java, R.layout.item_incoming_notification,
            OutgoingNotificationViewHolder::class.java, R.layout.item_outgoing_notification,
            NotificationContentChecker()
        )
        // chatkit treats messages whose user id equals this id as outgoing and gives them the
        // outgoing holders.
        adapter = MessagesListAdapter(UserPrefs.userId.toString(), holdersConfig, imageLoader)
        // The presenter deletes the message and then calls deleteMessageInAdapter to remove the
        // item.
        adapter?.registerViewClickListener(
            R.id.delete_button
        ) { _, message -> presenter.deleteMessage(message) }
        adapter?.setLoadMoreListener(this)
        adapter?.setOnMessageClickListener(this)

        requireView().messagesList.setAdapter(adapter)


        // Returning true tells chatkit the input was accepted, so the field is cleared after
        // sending.
        requireView().input.setInputListener { input ->
            presenter.requestSend(input, null, false, null)
            true
        }
        // onResume skips presenter.resume once in this case, so only getChannel starts loading.
        if (switchingSchools) presenter.getChannel(channelId.toString())
    }

    override fun pullDataAfterDisconnection() {
        // Posted to the UI thread because the presenter's calls here lead to adapter updates.
        activity?.runOnUiThread {
            if (arguments != null) {
                val channelId = arguments!!.getLong("channelId")

                presenter.checkIfStorageHasHole(channelId.toString())
                val title = arguments!!.getString("title")
                presenter.requestAdapter(channelId, title)
            }
        }
    }

    /**
     * Set when the fragment is built. presenter is read only inside loadImage, and url!! throws if
     * chatkit passes a null url.
     */
    val imageLoader: ImageLoader = object : ImageLoader {
        override fun loadImage(imageView: ImageView, url: String?) {
            Log.d("Messages", "ImageLoader loading $url")
            presenter.loadImage(imageView, url!!)
        }
    }

    override fun deleteMessageInAdapter(message: MessageDisplayModel) {
        adapter?.delete(message)
    }

    override fun addMessageInAdapter(message: MessageDisplayModel) {
        // Adds at the start, where the newest messages go, without scrolling the list.
        adapter?.addToStart(message, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.chat_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.info -> {
                //CHANNEL INFO BUTTON CLICKED
                val dialogFragment = UserListDialogFragment()
                val bundle = Bundle()
                bundle.putParcelableArrayList("list", presenter.getUsers())
                dialogFragment.arguments = bundle
                dialogFragment.show((activity as BaseActivity<*>).supportFragmentManager, "UserList")
            }
        }
        // Returns true for every item, so the menu event is always consumed here.
        return true
    }

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        if (totalItemsCount < totalNumberMessages - 1) {
            requireView().message_top_loader?.visibility = View.VISIBLE
            // With a page size of 20, lastPagePulled 0 and 45 items, 45 > 21 asks for page 45 / 20
            // = 2. With lastPagePulled 3 it asks for page 4. With null and 45 items it asks for
            // page 3.
            if (lastPagePulled != null && lastPagePulled == 0 && totalItemsCount > MessagesPresenter.NUMBER_MESSAGES_TO_LOAD + 1) {
                presenter.syncWithServer(totalItemsCount / MessagesPresenter.NUMBER_MESSAGES_TO_LOAD, true)
            } else if (lastPagePulled != null) {
                presenter.syncWithServer(lastPagePulled!! + 1, true)
            } else {
                presenter.syncWithServer(totalItemsCount / MessagesPresenter.NUMBER_MESSAGES_TO_LOAD + 1, true)
            }
        }
    }

    override fun syncComplete(
        page: Int?,
        totalNumberMessages: Long?,
        channelId: String?,
        syncFinished: Boolean
    ) {
        // A null total ends loading without updating the page state or saving an id.
        if (totalNumberMessages != null) {
            this.totalNumberMessages = totalNumberMessages
            lastPagePulled = page
            if (syncFinished) {
                isSyncing = false
                syncCompleted = true
                setChannelSyncingStatus(channelId, "syncFinished")
                requireView().message_bottom_loader?.visibility = View.GONE
                requireView().message_top_loader?.visibility = View.GONE
                if (channelId != null) {
                    // Scans from the newest message to find the first whose id can be stored. The
                    // test passes unless the message is both waiting for approval and not sent.
                    for (i in 0 until messages.size) {
                        if (!messages[i].waitingForApproval || !messages[i].notSent) {
                            lastMessageIdSaved = messages[i].numericId
                            saveLastMessageId(channelId, lastMessageIdSaved)
                            break
                        }
                    }
                }
                // Called even when channelId is null, passing null on to the socket emit.
                emitChannelMessageRead(channelId?.toLong())
            } else {
                isSyncing = true
                setChannelSyncingStatus(channelId, "isSyncing")
            }
        } else {
            isSyncing = false
            syncCompleted = true
            // Only this branch removes the loading snackbar.
            Utils.removeLoadingSnackbar(loadingSnackbar)
            setChannelSyncingStatus(channelId, "syncFinished")
            requireView().message_bottom_loader?.visibility = View.GONE
            requireView().message_top_loader?.visibility = View.GONE
        }
    }

    override fun emitChannelMessageRead(channelId: Long?) {
        if (channelHasUnreadMessages) {
            // Keeps the larger id: a stored id of 120 and a saved id of 118 give 120.
            val storedId = (presenter as MessagesPresenter).lastMessageIdStored
            if (storedId >= lastMessageIdSaved) lastMessageIdSaved = storedId
            //Keep the unread flag until the sockets are connected
            if (Utils.areSocketsConnected) {
                channelHasUnreadMessages = false
            }
            Log.d("READ/UNREAD", "Trying to emit read flag")
            // The emit happens even without sockets. The flag stays set, so a later call emits
            // again.
            socketControl.emitChannelReadMessage(channelId, lastMessageIdSaved)

        }
    }

    override fun onMessageClick(message: MessageDisplayModel?) {
        // Clicks on messages that were sent are ignored.
        if (message != null && message.notSent) {
            presenter.onMessageClick(message)
        }
    }

    /**
     * Reads the whole map from UserPrefs, replaces only this channel's entry and writes it back,
     * so other channels' ids are kept. An empty pref starts a new map.
     */
    private fun saveLastMessageId(channelId: String, id: Long) {
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, Long>>() {}.type
        var map: HashMap<String, Long> = HashMap()
        if (UserPrefs.channelsLastMessageIdMap.isNotEmpty()) {
            map = gson.fromJson(UserPrefs.channelsLastMessageIdMap, type)
        }
        map[channelId] = id
        UserPrefs.channelsLastMessageIdMap = gson.toJson(map)
    }

    /**
     * Returns null when the pref is empty or holds no entry for the channel.
     */
    override fun getLastMessageId(channelId: String): Long? {
        //Last message ID previously saved for the channel.
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, Long>>() {}.type
        return if (UserPrefs.channelsLastMessageIdMap.isNotEmpty()) {
            val map = gson.fromJson<HashMap<String, Long>>(
                UserPrefs.channelsLastMessageIdMap,
                type
            )
            map[channelId]
        } else null
    }

    /**
     * With a null channelId nothing is written, even though the map is parsed.
     */
    private fun setChannelSyncingStatus(channelId: String?, status: String) {
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        var map: HashMap<String, String> = HashMap()
        if (UserPrefs.channelsSyncingStatus.isNotEmpty()) {
            map = gson.fromJson(UserPrefs.channelsSyncingStatus, type)
        }
        if (channelId != null) {
            map[channelId] = status
            UserPrefs.channelsSyncingStatus = gson.toJson(map)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // The presenter resumes only when not switching schools. In that case onViewCreated has
        // already started getChannel, so only this first resume is skipped.
        if (!switchingSchools) {
            presenter.resume()
        }
        switchingSchools = false
    }

    override fun setMessages(
        data: ArrayList<MessageDisplayModel>,
        reverse: Boolean,
        isScrolling: Boolean,
        messagesStoredAbove: List<MessageDBModel>?
    ) {
        // Iterates over a copy so that items can be removed from data, which is the caller's list,
        // without a ConcurrentModificationException. contains relies on MessageDisplayModel's
        // equals.
        val copyData = ArrayList(data)
        for (item in copyData) {
            if (messages.contains(item)) {
                data.remove(item)
            }
        }
        // A single message with a later createdDate than messages[0] is treated as a new incoming
        // message and goes to the start.
        if (data.size == 1 && messages.isNotEmpty() &&
            data[0].createdDate.compareTo(messages[0].createdDate) > 0
        ) {
            addNewMessage(data[0])
        } else if (data.isNotEmpty()) {

            // Scrolling loads older pages, which chatkit's addToEnd places above the current
            // items.
            if (isScrolling) {
                adapter?.addToEnd(data, reverse)
            } else if (isSyncing) {
                if (messagesStoredAbove != null) {
                    val tempDataForDisplay = presenter.convertForDisplay(messagesStoredAbove)

                    adapter?.let {
                        // When the adapter holds at least as many items as the stored list, those
                        // items are removed, the new data added, then the stored items added back
                        // after it. Otherwise the adapter keeps only the new data.
                        if (it.itemCount >= tempDataForDisplay.size) {
                            //Update messages
                            it.delete(tempDataForDisplay)
                            it.addToEnd(data, reverse)
                            //Put back messages in adapter
                            it.addToEnd(tempDataForDisplay, true)
                        } else {
                            //Add only latest messages
                            it.clear()
                            it.addToEnd(data, reverse)
                        }
                    }
                } else {
                    adapter?.addToEnd(data, reverse)
                }
            } else {
                //Add from the end so that data[0] ends up at the start
                for (i in data.size - 1 downTo 0) {
                    adapter?.addToStart(data[i], true)
                }
                isSyncing = true
            }

            // Appended at the end in every branch, even where the adapter received the items at
            // the start.
            messages.addAll(data)
        }
    }

    override fun addNewMessage(message: MessageDisplayModel) {
        messages.add(0, message)
        // Scrolls to the new message, unlike addMessageInAdapter.
        adapter?.addToStart(message, true)
    }

    override fun didUserTypeText(): Boolean {
        val input = requireView().input.inputEditText
        val text: Editable = input.getText()
        // True when the user has typed something in the input box and not sent it.
        return text.isNotEmpty()
    }

}
