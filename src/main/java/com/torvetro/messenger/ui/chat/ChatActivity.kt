/*
 * Hosts the chat screen, which shows either a recipient search or one channel's message list in a
 * single frame, chosen by the presenter from the channelId intent extra. onCreate reads the intent
 * extras and passes them to displayFragment, which swaps in the fragment under a fixed tag. Later
 * callbacks look the fragment up by that tag to forward reconnection pulls, incoming socket
 * messages and draft checks. Back navigation from the toolbar or the system funnels into
 * performBackPressed, which sets the conversation result code and reopens HomeActivity when this
 * is the last activity in its task.
 */
package com.torvetro.messenger.ui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.chat.messages.MessagesFragment
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchFragment
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.channels.ChannelsFragment
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.Utils
import kotlinx.android.synthetic.main.activity_chat.*
import org.json.JSONObject
import org.koin.android.ext.android.inject

class ChatActivity : ChatContract.View() {

    companion object {
        /**
         * Intent extra key for a flag that is passed unchanged to MessagesFragment; it defaults to
         * false when absent.
         */
        const val SWITCHING_SCHOOLS = "switching_schools"
    }

    override val presenter: ChatContract.Presenter by inject()
    /**
     * Assigned by either branch of displayFragment; onMessageRead reads it only after the chat
     * view resolves to conversation.
     */
    private lateinit var currentFragment: Fragment

    /**
     * Taken from the launching intent and 0 when absent; 0 makes the presenter fall back to the
     * last stored chat view instead of opening a conversation.
     */
    var channelId: Long = 0

    override fun displayFragment(
        type: ViewPrefs.CHAT_VIEW,
        channelId: Long,
        channelTitle: String?,
        channelType: String?,
        channelUsers: ArrayList<ChannelUserModel>,
        channelHasUnreadMessages: Boolean,
        switchingSchools: Boolean
    ) {
        // Only these two view types are handled; any other value leaves the frame and
        // currentFragment untouched.
        if (type == ViewPrefs.CHAT_VIEW.recipient_search) {
            val recipientSearchFragment = RecipientSearchFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(
                chat_frame.id,
                recipientSearchFragment,
                "RecipientSearchFragment"
            ).commit()
            supportActionBar?.setTitle(R.string.recipient_chat_fragment_title)
            currentFragment = recipientSearchFragment

        } else if (type == ViewPrefs.CHAT_VIEW.conversation) {

            val messagesFragment = MessagesFragment.newInstance(
                channelId,
                channelTitle,
                channelType,
                channelUsers,
                channelHasUnreadMessages,
                switchingSchools
            )
            // pullDataAfterDisconnection, onSocketNewMessageBaseView and onBackPressed search for
            // this tag string, so renaming it here silently disables those paths.
            supportFragmentManager.beginTransaction().replace(
                chat_frame.id,
                messagesFragment,
                "MessagesFragment"
            ).commit()
            currentFragment = messagesFragment
        }
    }

    override fun setActivityTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(toolbar)

        // get data from intent
        channelId = intent.getLongExtra("channelId", 0)
        val switchingSchools = intent.getBooleanExtra(SWITCHING_SCHOOLS, false)
        val title = intent.getStringExtra("title")
        val type = intent.getStringExtra("type")

        // Defaults to an empty list so that MessagesFragment gets a list even when the users extra
        // is missing.
        var users: java.util.ArrayList<ChannelUserModel> = arrayListOf()
        if (intent.hasExtra("users")) {
            users = intent.getParcelableArrayListExtra("users")
        }
        val hasUnreadMessages = intent.getBooleanExtra("has_unread_messages", false)

        // For example, channelId 42 yields the conversation view, while a missing channelId (0)
        // yields whatever ViewPrefs.lastChatView holds.
        val fragmentType = presenter.getFragmentType(channelId)
        displayFragment(
            fragmentType,
            channelId,
            title,
            type,
            users,
            hasUnreadMessages,
            switchingSchools
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun pullDataAfterDisconnection() {
        // With no fragment under the tag, the elvis yields the MessagesFragment companion object.
        // That object fails the is-check, so nothing is called.
        val fragment =
            supportFragmentManager.findFragmentByTag("MessagesFragment")
                ?: MessagesFragment.Companion
        if (fragment is MessagesFragment) {
            fragment.pullDataAfterDisconnection()
        }
    }

    override fun onSocketNewMessageBaseView(
        message: MessageDBModel,
        authorString: String,
        data: JSONObject
    ) {
        // Messages for the open channel go straight to the fragment's presenter, and the base view
        // is not notified. Messages for other channels, or any message during recipient search, go
        // to the base view. Any other chat view drops the message.
        if (presenter.getFragmentType(channelId) == ViewPrefs.CHAT_VIEW.conversation) {
            val fragment =
                supportFragmentManager.findFragmentByTag("MessagesFragment")
                    ?: MessagesFragment.Companion
            // if it is MessagesFragment showing the message's channel pass the data and do not notify
            // base view
            if (fragment is MessagesFragment && fragment.channelId == message.channelId) {
                fragment.presenter.onSocketNewMessage(data)
            } else {
                super.onSocketNewMessageBaseView(
                    message,
                    authorString,
                    data
                )
            }
        } else if (presenter.getFragmentType(channelId) == ViewPrefs.CHAT_VIEW.recipient_search) {
            super.onSocketNewMessageBaseView(message, authorString, data)

        }
    }

    override fun onStart() {
        super.onStart()

        // The view is set here rather than in onCreate; getFragmentType, which onCreate calls
        // earlier, does not use it.
        presenter.view = this
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // The keyboard is hidden before leaving, and the home item then still falls through to
            // the superclass handler.
            if (chat_frame != null) Utils.hideKeyboard(this, chat_frame)
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (presenter.getFragmentType(channelId) == ViewPrefs.CHAT_VIEW.conversation) {
            val fragment =
                supportFragmentManager.findFragmentByTag("MessagesFragment")
                    ?: MessagesFragment.Companion

            // An unsent draft prompts a confirmation. The delete button leaves through
            // performBackPressed, and the no button only closes the dialog and stays on the
            // screen.
            if (fragment is MessagesFragment && fragment.didUserTypeText()) {
                showDeleteDraftDialog()
            } else {
                performBackPressed()
            }
        } else {
            performBackPressed()
        }
    }

    private fun showDeleteDraftDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_draft_alert_dialog_title))
            .setMessage(getString(R.string.delete_draft_alert_dialog_message_content))
            .setPositiveButton(getString(R.string.delete)) { dialog, _ ->
                performBackPressed()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun performBackPressed() {
        // The conversation result code is set on every exit path, including the one that restarts
        // HomeActivity.
        setResult(ChannelsFragment.CONVERSATION_RESULT_CODE)
        // When this activity is alone in its task, a plain back would leave the app. HomeActivity
        // is started instead, and CLEAR_TASK removes this task.
        if (isTaskRoot) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)

        } else {
            super.onBackPressed()

        }
    }

    override fun onResume() {
        super.onResume()
        // Sockets are reopened on every resume in which Utils reports them as disconnected.
        if (!Utils.areSocketsConnected) {
            socketControl.turnOnSocket()
        }
    }

    override fun onMessageRead(channelID: Long?) {
        // The read event is forwarded with the activity's own channelId, and only while a
        // conversation is showing.
        if (presenter.getFragmentType(channelId) == ViewPrefs.CHAT_VIEW.conversation) {

            if (currentFragment is MessagesFragment) {
                (currentFragment as MessagesFragment).emitChannelMessageRead(channelId)
            }
        }
    }
}
