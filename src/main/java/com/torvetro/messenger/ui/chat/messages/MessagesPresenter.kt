/*
 * Backs a chat screen for one channel: it loads the channel from ObjectBox or creates it locally,
 * builds the display users, and watches a live query of the channel's messages that pushes every
 * change to the view. It also pages messages from the server into the box until the view's last
 * known message id appears or a page limit is hit. Outgoing messages are stored first under a
 * temporary id, then posted, and are finally replaced by the server copy or flagged notSent.
 * Socket messages that arrive while a sync is still running are buffered and saved when it ends.
 * requestAdapter must run before the other methods, because it sets currentUser, channel and
 * applicationContext, which they rely on.
 */
package com.torvetro.messenger.ui.chat.messages

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.os.Parcelable
import android.util.Log
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.amulyakhare.textdrawable.TextDrawable
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.views.ChannelListAvatar

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.TxCallback
import io.objectbox.android.AndroidScheduler
import io.objectbox.query.Query
import io.objectbox.reactive.DataSubscription

import java.io.IOException
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

import retrofit2.Response

/**
 * Gets the ObjectBox store and the HTTP service from outside; both boxes come from the same store,
 * so runInTx calls here can span messages and channels.
 */
class MessagesPresenter(val boxStore: BoxStore, private val service: MessagesService) : MessagesContract.FragPresenter {
    /**
     * Must be set before requestAdapter, which reads view.activity and view.resources straight
     * away.
     */
    override lateinit var view: MessagesContract.Fragment
    override var call: IOCall<*>? = null
    /**
     * Looked up in requestAdapter, or built by createNewChannel or addRetrievedChannelToBox; most
     * queries fall back to channel id 0 while this is null.
     */
    var channel: ChannelModel? = null
    /**
     * Set in requestAdapter; convertForDisplay attaches it to every message whose author id equals
     * UserPrefs.userId.
     */
    private lateinit var currentUser: MessageUser
    private var loadingSnackbar: Snackbar? = null
    private var subscription: DataSubscription? = null
    private var query: Query<MessageDBModel>? = null
    /**
     * Id of the newest message seen from a finished sync or a socket push, and the floor for
     * temporary ids in requestSend; stop resets it to 0.
     */
    var lastMessageIdStored: Long = 0
    /**
     * Counts pages fetched in one sync chain; processResults stops the chain when it reaches 2 and
     * resets it to 0 when the chain ends.
     */
    var pageLoadCounter: Int = 0
    internal var messagesBox: Box<MessageDBModel> = boxStore.boxFor(MessageDBModel::class.java)
    private val channelsBox: Box<ChannelModel> = boxStore.boxFor(ChannelModel::class.java)
    private val userMessageList: ArrayList<MessageUser> = ArrayList()
    /**
     * Keyed by user id; convertForDisplay fills it with the first avatar built per user, and
     * loadImage reads it back.
     */
    val avatarMap: MutableMap<Long, Drawable> = mutableMapOf()
    internal var localFirebaseAnalytics: FirebaseAnalytics? = null
    private lateinit var applicationContext: Context

    /**
     * False while processResults is still chaining pages; onSocketNewMessage stores pushed
     * messages at once only when this is true.
     */
    var syncFinished: Boolean = false

    /**
     * Runs for 1000 ms and ignores its 500 ms ticks; the loading snackbar appears only if neither
     * the query observer nor a socket push cancels the timer first.
     */
    private val needToDisplayLoadingTimer = object : CountDownTimer(1000, 500) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            loadingSnackbar = Utils.displayLoadingSnackbar(view.activity)
            view.loadingSnackbar = loadingSnackbar
        }
    }

    /**
     * Re-queried by several methods before use; handed to view.setMessages during a sync and set
     * to null when the sync ends or in stop.
     */
    private var messagesStored: List<MessageDBModel>? = listOf()
    /**
     * Stored rows that were pending or failed when requestAdapter ran; updateUnsentMessages
     * reconciles them against the pulled pages, and they are cleared afterwards.
     */
    private var messagesUnsent: ArrayList<MessageDBModel> = arrayListOf()
    /**
     * Socket messages held back while a sync is running; saveWaitingSocketMessages writes them
     * once the sync has finished.
     */
    private var socketMessages: ArrayList<MessageDBModel> = arrayListOf()
    /**
     * Local rows whose post has not answered yet; isMessageBeingSent uses this to drop socket
     * copies of our own messages.
     */
    internal var messagesBeingSent: ArrayList<MessageDBModel> = arrayListOf()
    /**
     * Holds only the page currently being processed.
     */
    private val messagesTemp: ArrayList<MessageDBModel> = arrayListOf()
    /**
     * Collects every page of one sync chain; its first entry becomes lastMessageIdStored when the
     * chain ends.
     */
    private val allMessagesPulled: ArrayList<MessageDBModel> = arrayListOf()
    /**
     * This field and channelType come from setChannelData and are read only by createNewChannel,
     * so they must be set before requestAdapter runs for a channel that isn't stored yet.
     */
    private var channelUsers: ArrayList<ChannelUserModel> = arrayListOf()
    private var channelType: String = ""
    /**
     * Latest page request; stop cancels it.
     */
    private var callForMessages: IOCall<MessagesResponse>? = null
    private var subscribed: Boolean = false

    /**
     * Returns a fresh copy of the channel's users, or an empty list while no channel is loaded.
     */
    override fun getUsers(): ArrayList<out Parcelable> {
        val users: ArrayList<ChannelUserModel> = ArrayList()
        if (channel != null) {
            users.addAll(channel!!.users.toList())
        }
        return users
    }


    /**
     * Sets up the whole screen. It resolves the channel and the current user, sets the title,
     * builds the author list, subscribes to the message query, seeds the unsent list, starts the
     * loading timer and then starts the first server sync. resume calls it again.
     */
    override fun requestAdapter(channelId: Long, title: String?) {
        channel = channelsBox.get(channelId)
        // ADMIN stays ADMIN, a TEACHER who is also an admin is ADMIN, any other TEACHER is STAFF,
        // and every other type is GUARDIAN.
        val usertype: ChannelListAvatar.UserType = when (UserPrefs.userType) {
            UserPrefs.UserType.ADMIN -> ChannelListAvatar.UserType.ADMIN
            UserPrefs.UserType.TEACHER -> {
                if (UserPrefs.alsoAdmin) {
                    ChannelListAvatar.UserType.ADMIN
                } else {
                    ChannelListAvatar.UserType.STAFF
                }
            }
            else -> ChannelListAvatar.UserType.GUARDIAN
        }
        currentUser = MessageUser(UserPrefs.userName, UserPrefs.userId, usertype)
        // The channel is not in the box yet, so it is built from setChannelData's values, and
        // pushed socket messages are stored straight away.
        if (channel == null) {
            syncFinished = true
            createNewChannel(channelId, title)
        }

        val activity = view.activity as ChatActivity?
        localFirebaseAnalytics = activity?.firebaseAnalytics

        // A copy, so removing the current user for the title doesn't touch the channel's relation;
        // only the first matching entry is removed.
        val users = ArrayList(channel!!.users.toList())

        for (user in users) {
            if (user.id == UserPrefs.userId) {
                users.remove(user)
                break
            }
        }

        val usersString = Utils.getRecipientNameString(users, view.resources)

        // The recipient names become the title only when no title was passed and the names aren't
        // "Myself"; a non-empty title passed in always wins, and otherwise the title is left
        // alone.
        if (usersString != "Myself" && (title == null || title.isEmpty())) {
            activity?.setActivityTitle(usersString)
        } else if (title != null && activity != null) {
            activity.setActivityTitle(title)
        }


        // schoolAdmin takes precedence over teacher, and teacher over isContact. The list is
        // appended to on every call, but convertForDisplay stops at the first id match, so
        // repeated entries don't change its output.
        for (user in channel?.users.orEmpty()) {
            val userType = when {
                user.schoolAdmin -> ChannelListAvatar.UserType.ADMIN
                user.teacher -> ChannelListAvatar.UserType.STAFF
                user.isContact -> ChannelListAvatar.UserType.CONTACT
                else -> ChannelListAvatar.UserType.GUARDIAN
            }

            val name = user.firstName + " " + user.lastName
            val messageUser = MessageUser(name, user.id, userType, user.id.toString())
            userMessageList.add(messageUser)
        }

        // Newest first; each result is delivered on the main thread, clears the snackbar and
        // timer, and replaces the whole list in the view.
        query = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).orderDesc(MessageDBModel_.createdAt).build()

        subscription = query?.subscribe()?.on(AndroidScheduler.mainThread())?.observer { data ->
            Log.d("MESSAGE QUERY", "Hit observer, list size: " + data.size)

            Utils.removeLoadingSnackbar(loadingSnackbar)
            needToDisplayLoadingTimer.cancel()
            this.view.setMessages(convertForDisplay(data), false, false, null)
        }

        subscribed = true

        // An unordered read, used only to pick out rows that are pending or failed.
        messagesStored = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).build().find()

        if (messagesStored != null && messagesStored!!.isNotEmpty()) {
            extractUnsentMessages(messagesStored!!)
        }

        needToDisplayLoadingTimer.start()

        // Page 0 starts a chain; processResults asks for further pages itself.
        syncWithServer(0, false)

        // Kept for the notification strings that checkAndSendNotificationUnsentMessage needs when
        // a send fails.
        applicationContext = (activity?.application as MessengerApp).applicationContext

    }

    /**
     * Appends every row flagged waitingForApproval or notSent.
     */
    private fun extractUnsentMessages(messagesList: List<MessageDBModel>) {
        for (message in messagesList) {
            if (message.waitingForApproval || message.notSent) {
                messagesUnsent.add(message)
            }
        }
    }

    /**
     * The syncing status comes from the JSON map in UserPrefs, keyed by this id string, but the
     * query uses the loaded channel's id. With a page size of 30, a channel with 45 rows is
     * emptied and its newest 30 are put back. The snackbar is removed in every case.
     */
    override fun checkIfStorageHasHole(channelId: String) {
        // Only when the channel is marked as syncing, the stored list is cut down to the newest
        // NUMBER_MESSAGES_TO_LOAD rows in one transaction.
        if (getChannelSyncingStatus(channelId) == "isSyncing") {
            val messageList = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).orderDesc(MessageDBModel_.createdAt).build().find()
            val trimmedMessageList: ArrayList<MessageDBModel> = ArrayList()
            if (messageList.size > NUMBER_MESSAGES_TO_LOAD) {
                for (i in 0 until NUMBER_MESSAGES_TO_LOAD) {
                    trimmedMessageList.add(messageList[i])
                }
                boxStore.runInTx {
                    messagesBox.remove(messageList)
                    messagesBox.put(trimmedMessageList)
                }
            }
        }
        Utils.removeLoadingSnackbar(loadingSnackbar)
    }

    /**
     * All work runs on the UI thread. Pushes for other channels, or any push while no channel is
     * loaded, are ignored.
     */
    override fun onSocketNewMessage(data: JSONObject) {
        view.activity?.runOnUiThread {
            // First, check if the message belongs to this channel

            val channelId = (data.get("channelId")) as Int

            val currentChannel = this.channel?.id
            messagesStored = messagesBox.query().equal(MessageDBModel_.channelId, this.channel?.id ?: 0L).build().find()

            if (currentChannel != null) {
                if (channelId.toLong() == currentChannel) {
                    // This socket message is for this channel, so update the adapter
                    val messages: ArrayList<MessageDBModel> = ArrayList()
                    val messagesJSON = data.getJSONArray("messages")

                    if (messagesJSON != null) {
                        for (i in 0 until messagesJSON.length()) {
                            val gson = Gson()
                            // Every element goes through MessageAPIModel and convertForDB, and a
                            // type stored as the text "null" becomes a real null.
                            val message: MessageDBModel = gson.fromJson(messagesJSON.get(i).toString(), MessageAPIModel::class.java).convertForDB()
                            if (message.type == "null") {
                                message.type = null
                            }
                            // Drops the socket copy of a message we are still posting, matched by
                            // text and author.
                            if (!isMessageBeingSent(message)) {
                                messages.add(message)
                            }
                        }
                    }

                    if (syncFinished) {
                        // Storing the rows is enough to refresh the list, because the query
                        // observer picks up the change.
                        messagesBox.put(messages)
                        // Syncing with server is finished, go ahead and set the adapter.
                        needToDisplayLoadingTimer.cancel()
                        Utils.removeLoadingSnackbar(loadingSnackbar)

                        if (messages.isNotEmpty()) {
                            // The first parsed message of the push becomes the new floor for
                            // temporary ids.
                            lastMessageIdStored = messages[0].id
                        }

                        val activeFragment = this.view as MessagesFragment
                        activeFragment.channelHasUnreadMessages = true

                        this.view.emitChannelMessageRead(currentChannel)
                    } else {
                        // Syncing with server has not finished yet. Keep the messages
                        // so they are saved once the sync is done

                        socketMessages.addAll(messages)

                    }

                }
            }
        }
    }

    /**
     * Tapping a message resends it; the stored row is found again by its text and creation time.
     */
    override fun onMessageClick(message: MessageDisplayModel?) {
        this.requestSend(message?.message, message?.createdDate, true, message)
    }


    /**
     * The buffer is cleared in the callback whether or not the transaction failed.
     */
    private fun saveWaitingSocketMessages() {
        if (socketMessages.isNotEmpty()) {
            boxStore.runInTxAsync({
                messagesBox.put(socketMessages)
            }, object : TxCallback<Void> {
                override fun txFinished(result: Void?, error: Throwable?) {
                    socketMessages.clear()
                }
            })
        }
    }

    /**
     * Call this before requestAdapter when the channel may not be stored yet.
     */
    override fun setChannelData(channelType: String, channelUsers: ArrayList<ChannelUserModel>) {
        this.channelType = channelType
        this.channelUsers = channelUsers
    }

    /**
     * Builds a channel locally with the given id, the current user as owner, and the title as both
     * title and guardian names.
     */
    private fun createNewChannel(channelId: Long, title: String?) {
        val usersBox = boxStore.boxFor(ChannelUserModel::class.java)
        channel = ChannelModel()
        channel?.id = channelId
        channel?.ownerId = UserPrefs.userId
        channel?.createdAt = Calendar.getInstance().time
        channel?.updatedAt = Calendar.getInstance().time
        channel?.studentNames = ""
        channel?.guardianNames = title ?: ""
        channel?.title = title

        channel?.type = channelType
        // Attaching comes before the users relation is changed, because the id was set by hand and
        // not assigned by a put.
        channelsBox.attach(channel!!)

        // Each user is put first so it has an id, and the relation is written when the channel is
        // put at the end.
        for (user in channelUsers) {
            usersBox.put(user)
            channel?.users?.add(user)
        }
        channelsBox.put(channel!!)

    }

    /**
     * Example: the last row returned has id 120, so the candidate is 500120, the new message gets
     * 500121, and lastMessageIdStored becomes 500121. If the next send still sees 120 last, 500120
     * is raised to 500121 and that message gets 500122.
     */
    override fun requestSend(text: CharSequence?, createdAt: Date?, resend: Boolean, messageToResend: MessageDisplayModel?) {
        messagesStored = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).build().find()

        // Temporary local id for an outgoing message: the id of the last row the query returned
        // plus 500000, so it sits well above ids already stored and the server copy can replace it
        // later. With no stored messages it starts at the last id handed out, so the first message
        // gets id 1 and one sent before that is stored gets the next.
        var messageIdStored = if (messagesStored != null && messagesStored!!.isNotEmpty()) {
            messagesStored!![messagesStored!!.size - 1].id + 500000
        } else {
            lastMessageIdStored
        }
        // Raising to the floor is skipped only when the candidate is 0.
        if (messageIdStored != 0L) {
            if (messageIdStored < lastMessageIdStored) {
                messageIdStored = lastMessageIdStored
            }
        }

        val userId = UserPrefs.userId

        // Created and updated times are both now, and the channel id is 0 without a channel. Rows
        // built from server data in processResults pass false for both trailing flags, while this
        // one passes true for the first.
        val messageStored = MessageDBModel(
                userId, null, Calendar.getInstance().time, null, null,
                null, null, null, null, false, messageIdStored + 1,
                null, null, Calendar.getInstance().time, null, null, text.toString(), channel?.id ?: 0L, null, true, false
        )

        // The type is sent as the text "null", the same text onSocketNewMessage turns back into
        // null.
        val messageToSend = if (channel != null) {
            PostMessageModel(channel!!.id, text.toString(), "null")
        } else {
            PostMessageModel(0L, "", "null")
        }

        lastMessageIdStored = messageIdStored + 1

        // A new message is tracked and stored in an async transaction, and it is posted only when
        // that transaction finishes. A resend reuses the stored row and posts nothing if no row
        // matches.
        if (!resend) {
            boxStore.runInTxAsync({
                messagesBeingSent.add(messageStored)
                messagesBox.put(messageStored)
            }, object : TxCallback<Void> {
                override fun txFinished(result: Void?, error: Throwable?) {
                    sendMessage(messageToSend, messageStored)
                }
            })
        } else {
            val messageToResendStored = findMessageStored(messageToResend)

            if (messageToResendStored != null)
                sendMessage(messageToSend, messageToResendStored)
        }
    }

    /**
     * Posts one message. On success, the server copy replaces the temporary row in a single
     * transaction and the temporary entry leaves the adapter. Each of the five failure callbacks
     * runs its base handler, logs a failure event, may raise a notification and marks the row
     * notSent.
     */
    private fun sendMessage(message: PostMessageModel, messageStored: MessageDBModel) {
        service.postMessage(UserPrefs.authToken, channel?.id.toString(), message).enqueue(object : IOCallback<PostMessageResponse>() {
            override fun success(response: Response<PostMessageResponse>) {
                val message = response.body()?.message as MessageDBModel

                // A row with notSent set can only be a resend of a failed message, so it logs the
                // resend event.
                if (messageStored.notSent) {
                    Utils.logFirebaseEvent(localFirebaseAnalytics, "resend_message")
                } else {
                    Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message")
                }

                messagesBeingSent.remove(messageStored)

                // Doing both steps in one transaction lets the query observer see the swap as a
                // single change.
                boxStore.runInTx {
                    messagesBox.remove(messageStored)
                    messagesBox.put(message)
                }
                val oldMessage = ArrayList<MessageDBModel>()
                oldMessage.add(messageStored!!)

                view.deleteMessageInAdapter(convertForDisplay(oldMessage)[0])
            }

            override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                super.networkError(e, presenter)

                Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message_failure")
                checkAndSendNotificationUnsentMessage(view as Fragment)
                updateMessageToUnsent(messageStored)
            }

            override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                super.clientError(response, presenter)
                Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message_failure")

                checkAndSendNotificationUnsentMessage(view as Fragment)
                updateMessageToUnsent(messageStored)
            }

            override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                super.serverError(response, presenter)
                Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message_failure")

                checkAndSendNotificationUnsentMessage(view as Fragment)
                updateMessageToUnsent(messageStored)
            }

            override fun unauthenticated(response: Response<*>, presenter: BasePresenter<*>) {
                super.unauthenticated(response, presenter)
                Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message_failure")

                checkAndSendNotificationUnsentMessage(view as Fragment)
                updateMessageToUnsent(messageStored)
            }

            override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                super.unexpectedError(t, presenter)
                Utils.logFirebaseEvent(localFirebaseAnalytics, "send_message_failure")

                checkAndSendNotificationUnsentMessage(view as Fragment)
                updateMessageToUnsent(messageStored)

            }
        }, this)
    }

    /**
     * All three branches post the same notification. It is skipped only when the fragment tagged
     * "MessagesFragment" exists, is attached, shown, resumed and visible, and is the fragment
     * passed in.
     */
    private fun checkAndSendNotificationUnsentMessage(currentFragment: Fragment) {
        val fragment = view.activity?.supportFragmentManager?.findFragmentByTag("MessagesFragment")
        // Check if the current fragment is in the stack, is visible and is resumed
        if (fragment != null && (fragment.isDetached || fragment.isHidden || !fragment.isResumed || !fragment.isVisible)) {
            // It is detached/hidden/not resumed/not visible, so display notification
            // Build the channel with the ID and send a notification
            val channelId = this.channel?.id
            val title = applicationContext.getString(R.string.message_unsent_notification_title)
            val content = applicationContext.getString(R.string.notification_message_unsent_text)
            Utils.sendNotificationUnsent(applicationContext, channelId, null, title, content)
        } else if (fragment != null && fragment != currentFragment) {
            // It is in the stack but is not the current fragment which is sending this message.
            // Display a notification
            val channelId = this.channel?.id
            val title = applicationContext.getString(R.string.message_unsent_notification_title)
            val content = applicationContext.getString(R.string.notification_message_unsent_text)
            Utils.sendNotificationUnsent(applicationContext, channelId, null, title, content)
        } else if (fragment == null) {
            // It is not in the stack, send notification
            val channelId = this.channel?.id
            val title = applicationContext.getString(R.string.message_unsent_notification_title)
            val content = applicationContext.getString(R.string.notification_message_unsent_text)
            Utils.sendNotificationUnsent(applicationContext, channelId, null, title, content)
        }
    }

    /**
     * Matches by text and author alone, and only in-flight rows flagged waitingForApproval or
     * notSent count; two identical texts from one author therefore match each other.
     */
    private fun isMessageBeingSent(messageToCheck: MessageDBModel): Boolean {
        for (message in messagesBeingSent) {
            if (message.message == messageToCheck.message && message.authorId == messageToCheck.authorId) {
                if (message.waitingForApproval || message.notSent) return true
            }
        }
        return false
    }

    /**
     * Takes the row out of the in-flight list, saves it as failed, and swaps its adapter entry so
     * the failed state shows.
     */
    internal fun updateMessageToUnsent(messageUnsent: MessageDBModel) {
        messagesBeingSent.remove(messageUnsent)
        messageUnsent.notSent = true
        messagesBox.put(messageUnsent)
        updateMessageInAdapter(messageUnsent, messageUnsent)
    }

    /**
     * Removes a failed or pending message from the box and the adapter; it does nothing when no
     * stored row matches.
     */
    override fun deleteMessage(message: MessageDisplayModel) {
        val storedMessage = findMessageStored(message)

        if (storedMessage != null) {
            Utils.logFirebaseEvent(localFirebaseAnalytics, "delete_unsent_message")
            messagesBox.remove(storedMessage)
            val oldMessage = ArrayList<MessageDBModel>()
            oldMessage.add(storedMessage)
            view.deleteMessageInAdapter(convertForDisplay(oldMessage)[0])
        }
    }

    /**
     * Returns the first stored row of the channel with the same text and an equal creation time,
     * and refreshes messagesStored as it goes.
     */
    private fun findMessageStored(messageToResend: MessageDisplayModel?): MessageDBModel? {
        messagesStored = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).build().find()
        if (messagesStored != null) {
            for (message in messagesStored!!) {
                if (message.message == messageToResend?.message && message.createdAt == messageToResend.createdDate) {
                    return message
                }
            }
        }
        return null
    }

    /**
     * Deletes and then re-adds the entry on the UI thread; nothing happens if the view has no
     * activity.
     */
    private fun updateMessageInAdapter(oldMessage: MessageDBModel, newMessage: MessageDBModel) {
        view.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                val oldMsg = ArrayList<MessageDBModel>()
                oldMsg.add(oldMessage)
                val newMsg = ArrayList<MessageDBModel>()
                newMsg.add(newMessage)

                view.deleteMessageInAdapter(convertForDisplay(oldMsg)[0])
                view.addMessageInAdapter(convertForDisplay(newMsg)[0])
            }
        })
    }

    /**
     * Asks for one page of NUMBER_MESSAGES_TO_LOAD messages. Client, network, server and
     * unexpected errors end the sync with page 0, no total and a final flag. A success with no
     * body does nothing.
     */
    override fun syncWithServer(pageToLoad: Int, isScrolling: Boolean) {
        callForMessages = service.getChannelMessages(UserPrefs.authToken, channel?.id.toString(), NUMBER_MESSAGES_TO_LOAD, pageToLoad)
        callForMessages?.enqueue(object : IOCallback<MessagesResponse>() {
            override fun success(response: Response<MessagesResponse>) {
                val results = response.body()
                if (results != null) {
                    processResults(results.results, results.page, results.total, isScrolling)
                }
            }

            override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                super.clientError(response, presenter)
                view.syncComplete(0, null, channel?.id.toString(), true)
            }

            override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                super.networkError(e, presenter)
                view.syncComplete(0, null, channel?.id.toString(), true)
            }

            override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                super.serverError(response, presenter)
                view.syncComplete(0, null, channel?.id.toString(), true)
            }

            override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                super.unexpectedError(t, presenter)
                view.syncComplete(0, null, channel?.id.toString(), true)
            }

        }, this)
    }

    /**
     * Handles one page: it stores it, shows it, and then either asks for the next page or ends the
     * chain.
     */
    private fun processResults(apiMessages: ArrayList<MessageAPIModel>, page: Int, totalNumberMessages: Long, scrolling: Boolean) {
        val messages: ArrayList<MessageDBModel> = ArrayList()
        syncFinished = false
        for (apiMessage in apiMessages) {
            // Copies the API fields one by one; language fills two positions and both trailing
            // flags are false.
            messages.add(MessageDBModel(apiMessage.authorId, apiMessage.phoneNumber,
                    apiMessage.createdAt, apiMessage.language, apiMessage.schoolNotificationId,
                    apiMessage.type, apiMessage.studentGuardianNotificationId, apiMessage.index,
                    apiMessage.linkedMessageId, apiMessage.sms, apiMessage.id, apiMessage.bulkMessage,
                    apiMessage.classroomNotificationId, apiMessage.updatedAt, apiMessage.guardianId,
                    apiMessage.translatedMessage, apiMessage.message, apiMessage.channelId, apiMessage.language, false, false))
            Log.d("MessagesPresenter", "Users size = " + channel?.users?.size.toString())
        }

        messagesTemp.clear()

        messagesTemp.addAll(messages)

        allMessagesPulled.addAll(messages)

        // An empty page ends the sync at once.
        if (messages.isEmpty() || messagesTemp.isEmpty()) {
            syncFinished = true
        } else if (!lastMessageIdHasBeenReached(messages) && !scrolling) {
            // We have not reached the last message stored.
            if (pageLoadCounter >= 2) {
                // This is to make sure that we don't load an infinite number of pages
                view.setMessages(convertForDisplay(messagesTemp), false, scrolling, messagesStored)

                // The page is stored, and its last item is used as the cut-off for trimming by
                // creation time.
                messagesBox.put(messagesTemp)
                val lastMessageSaved = messagesTemp[messagesTemp.size - 1]

                // Every row of the channel created before that item is deleted.
                trimMessagesBox(lastMessageSaved)

                syncFinished = true
            } else {
                messagesBox.put(messagesTemp)
                view.setMessages(convertForDisplay(messagesTemp), false, scrolling, messagesStored)
                pageLoadCounter++
                syncFinished = false
                // The false flag tells the view the chain is still running.
                view.syncComplete(page, totalNumberMessages, channel?.id.toString(), false)
                // Only this branch continues the chain; a scrolling request always ends after one
                // page.
                syncWithServer(page + 1, false)

            }
        } else {
            // Sync has finished since we reached the last message stored
            view.setMessages(convertForDisplay(messagesTemp), false, scrolling, messagesStored)
            messagesBox.put(messagesTemp)
            syncFinished = true
        }

        // Runs once per chain, when it ends.
        if (syncFinished || messages.isEmpty()) {
            if (allMessagesPulled.isNotEmpty()) {
                // The first message of the first page becomes the floor for temporary ids.
                lastMessageIdStored = allMessagesPulled[0].id
                updateUnsentMessages(allMessagesPulled)
            }

            allMessagesPulled.clear()

            messagesUnsent.clear()

            // Socket messages held back during the sync are written only now.
            saveWaitingSocketMessages()

            messagesStored = null

            pageLoadCounter = 0

            view.syncComplete(page, totalNumberMessages, channel?.id.toString(), true)

        }


    }

    /**
     * Stops the live query and the pending page request and resets paging state, so a later
     * requestAdapter starts from scratch.
     */
    override fun stop() {
        messagesStored = null
        lastMessageIdStored = 0
        subscription?.cancel()
        query?.close()
        messagesTemp.clear()
        callForMessages?.cancel()
        messagesUnsent.clear()
        pageLoadCounter = 0
    }

    /**
     * Fetches a channel the box lacks, stores it with its users, then sets up the screen through
     * requestAdapter; failures are left to IOCallback's base handlers.
     */
    override fun getChannel(channelId: String) {
        service.getChannel(UserPrefs.authToken, channelId).enqueue(object : IOCallback<GetSingleChannelResponse>() {
            override fun success(response: Response<GetSingleChannelResponse>) {
                val channel = response.body()?.channel
                if (channel != null) {
                    addRetrievedChannelToBox(channel)
                    requestAdapter(channel.id, channel.title)
                }
            }

        }, this)
    }

    /**
     * Same order as createNewChannel: attach, put each user and add it to the relation, then put
     * the channel.
     */
    private fun addRetrievedChannelToBox(channelRetrieved: ChannelAPIModel) {
        val channelUserBox = boxStore.boxFor(ChannelUserModel::class.java)
        channel = channelRetrieved.convertForDB()
        channelsBox.attach(channel!!)

        for (channelUser in channelRetrieved.users) {
            val user = channelUser.convertForDB()
            channelUserBox.put(user)
            channel?.users?.add(user)
        }

        channelsBox.put(channel!!)
    }

    /**
     * Example: a local "hi" by author 7 flagged waitingForApproval, with "hi" by 7 with both flags
     * false in the pulled pages, is deleted from the box and the adapter. With no such match it is
     * marked notSent and redrawn.
     */
    private fun updateUnsentMessages(allPulledMessages: List<MessageDBModel>) {
        if (messagesUnsent.isNotEmpty()) {
            for (messageUnsent in messagesUnsent) {
                if (messageUnsent.waitingForApproval || messageUnsent.notSent) {
                    var messageExists: Boolean = false

                    for (message in allPulledMessages) {
                        if (messageUnsent.message == message.message &&
                                messageUnsent.authorId == message.authorId) {
                            if (!message.waitingForApproval && !message.notSent) {
                                messagesBox.remove(messageUnsent)
                                val oldMsg = ArrayList<MessageDBModel>()
                                oldMsg.add(messageUnsent)
                                view.deleteMessageInAdapter(convertForDisplay(oldMsg)[0])
                                messageExists = true
                                break
                            }
                        }
                    }

                    if (!messageExists) {
                        messageUnsent.notSent = true
                        messagesBox.put(messageUnsent)
                        updateMessageInAdapter(messageUnsent, messageUnsent)
                    }
                }
            }
        }
    }

    /**
     * UserPrefs holds a JSON object that maps channel id strings to status strings; an empty value
     * or a missing key gives null.
     */
    private fun getChannelSyncingStatus(channelId: String): String? {
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, String>>() {}.type

        return if (UserPrefs.channelsSyncingStatus.isNotEmpty()) {
            val map = gson.fromJson<HashMap<String, String>>(UserPrefs.channelsSyncingStatus, type)
            map[channelId]
        } else {
            null
        }
    }

    /**
     * Example: with the cut-off created at time 8, rows created at 5, 8 and 12 become 8 and 12.
     */
    private fun trimMessagesBox(lastMessageSaved: MessageDBModel) {
        val messageList = messagesBox.query().equal(MessageDBModel_.channelId, channel?.id ?: 0L).build().find()
        val trimmedMessageList: ArrayList<MessageDBModel> = ArrayList()

        for (message in messageList) {
            // Only the cut-off and newer messages are kept; every other row of the channel is
            // removed in the same transaction.
            if (message.createdAt >= lastMessageSaved.createdAt) {
                trimmedMessageList.add(message)
            }
        }

        boxStore.runInTx {
            messagesBox.remove(messageList)
            messagesBox.put(trimmedMessageList)
        }
    }

    /**
     * Returns true when the view reports no last id for the channel and the page isn't empty, or
     * when any message on the page has that id.
     */
    private fun lastMessageIdHasBeenReached(messages: ArrayList<MessageDBModel>): Boolean {
        val lastMessageId = view.getLastMessageId(channel?.id.toString())
        for (message in messages) {
            if (lastMessageId != null) {
                if (message.id == lastMessageId) return true
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Builds display models in input order. Messages from other authors come out only when their
     * id is in userMessageList, so unmatched messages are left out of the result.
     */
    override fun convertForDisplay(messages: List<MessageDBModel>): ArrayList<MessageDisplayModel> {
        val displayMessages = ArrayList<MessageDisplayModel>()

        for (message in messages) {
            // A missing author id falls back to the guardian id made negative, so guardianId 42
            // gives -42, and to 0 when both are null.
            val authorId: Long = message.authorId ?: (message.guardianId?.times(-1) ?: 0)
            if (authorId == UserPrefs.userId) {
                displayMessages.add(MessageDisplayModel(message.id, message.createdAt, currentUser,
                        message.message, message.waitingForApproval, message.notSent, message.studentGuardianNotificationId != null, message.classroomNotificationId != null))
            } else {
                for (user in userMessageList) {
                    if (user.numericId == authorId) {
                        var initials = Utils.getInitials(user.name)
                        if (initials.isEmpty()) {
                            initials = "?"
                        }
                        // CONTACT uses the same guardian colour as GUARDIAN.
                        val color = when (user.userType) {
                            ChannelListAvatar.UserType.STAFF -> ContextCompat.getColor(view.activity as Context, R.color.scopeClassroom)
                            ChannelListAvatar.UserType.ADMIN -> ContextCompat.getColor(view.activity as Context, R.color.scopeSchool)
                            ChannelListAvatar.UserType.GUARDIAN -> ContextCompat.getColor(view.activity as Context, R.color.scopeGuardian)
                            ChannelListAvatar.UserType.CONTACT -> ContextCompat.getColor(view.activity as Context, R.color.scopeGuardian)
                        }
                        val drawable = TextDrawable.builder().beginConfig()
                                .useFont(ResourcesCompat.getFont(view.activity as Context, R.font.cerebri))
                                .endConfig().buildRound(initials, color)

                        // A drawable is built on every call, but only the first one per user is
                        // kept, so avatars stay stable.
                        if (!avatarMap.containsKey(user.numericId)) {
                            avatarMap[user.numericId] = drawable
                        }
                        Log.d("MessagesPresenter", "AvatarMap contains " + avatarMap.size + " images")

                        val messageUser = MessageUser(user.username, user.numericId, user.userType, user.numericId.toString())
                        displayMessages.add(MessageDisplayModel(message.id, message.createdAt, messageUser,
                                message.message, message.waitingForApproval, message.notSent, message.studentGuardianNotificationId != null, message.classroomNotificationId != null))
                        break
                    }
                }


            }
        }
        return displayMessages
    }

    override fun triggerErrorMessage(what: Int, `object`: Any?, throwable: Throwable?) {

    }

    override fun updateUIOnCallFailure() {

    }

    /**
     * Only clears the flag; the query subscription keeps delivering.
     */
    override fun pause() {
        subscribed = false
    }

    /**
     * Trims the stored messages if the channel is marked as syncing, then rebuilds everything with
     * the fragment's channel id and its "title" argument, which also starts a new sync.
     */
    override fun resume() {
        checkIfStorageHasHole((view as MessagesFragment).channelId.toString())
        requestAdapter((view as MessagesFragment).channelId, (view as MessagesFragment).arguments?.getString("title"))
    }

    /**
     * The url is read as a numeric user id, the same text MessageUser receives in requestAdapter
     * and convertForDisplay. An id without a cached avatar leaves the image unchanged, and
     * non-numeric text is only logged.
     */
    override fun loadImage(imageView: ImageView, url: String) {
        try {
            val id = url.toLong()
            val avatar = if (avatarMap.containsKey(id)) avatarMap[id] else null

            if (avatar != null) {
                imageView.setImageDrawable(avatar)
            }
        } catch (e: NumberFormatException) {
            Log.e("Chat Avatar", "Number format exception")
        }

    }

    companion object {
        /**
         * Page size for server requests and the number of rows checkIfStorageHasHole keeps; it is
         * a var, so changing it affects every presenter.
         */
        var NUMBER_MESSAGES_TO_LOAD: Int = 30
    }
}
