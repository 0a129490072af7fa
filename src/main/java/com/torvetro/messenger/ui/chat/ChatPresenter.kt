/*
 * Decides which chat view ChatActivity shows for a channel id, and reads ViewPrefs when no channel
 * is given. Its error and call-failure callbacks are empty.
 */
package com.torvetro.messenger.ui.chat

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.ViewPrefs

class ChatPresenter(private val chatService: ChatService) : ChatContract.Presenter {

    override var call: IOCall<*>? = null
    override lateinit var view: ChatContract.View

    override fun updateUIOnCallFailure() {}

    override fun triggerErrorMessage(what: Int, requestObject: Any?, t: Throwable?) {}

    override fun getFragmentType(channelId: Long): ViewPrefs.CHAT_VIEW {
        // For example, channelId 7 returns conversation, while channelId 0 returns whatever view
        // ViewPrefs.lastChatView holds.
        return if (channelId != 0L) {
            // Launch the (Messages fragment) - Open the conversation.
            ViewPrefs.CHAT_VIEW.conversation
        } else {
            ViewPrefs.lastChatView
        }
    }

    override fun stop() {
        super.stop()
    }


}
