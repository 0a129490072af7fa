/*
 * Defines the two sides of the chat message screen: an abstract fragment that shows messages and
 * reports sync progress, and a presenter that loads, sends, deletes and syncs them. The presenter
 * turns stored MessageDBModel rows into MessageDisplayModel items with convertForDisplay and hands
 * them to the fragment through setMessages, addNewMessage and the adapter calls. Paging with the
 * server runs from syncWithServer back through syncComplete, which carries the page, the total
 * message count and whether syncing finished.
 */
package com.torvetro.messenger.ui.chat.messages

import android.os.Parcelable
import android.widget.ImageView

import com.google.android.material.snackbar.Snackbar
import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

import java.util.ArrayList
import java.util.Date

import org.json.JSONObject

interface MessagesContract {


    /**
     * Fragment is an abstract class, not an interface, so it can extend BaseFragment bound to
     * FragPresenter.
     */
    abstract class Fragment : BaseFragment<MessagesContract.FragPresenter>() {
        abstract fun setMessages(data : ArrayList<MessageDisplayModel>, reverse: Boolean, isScrollingSync: Boolean, messagesStoredAbove: List<MessageDBModel>?)
        abstract fun emitChannelMessageRead(channelId: Long?)
        abstract fun addNewMessage(message: MessageDisplayModel)
        abstract fun deleteMessageInAdapter(messageDisplayModel: MessageDisplayModel)
        abstract fun addMessageInAdapter(messageDisplayModel: MessageDisplayModel)
        abstract fun didUserTypeText(): Boolean
        abstract fun getLastMessageId(channelId : String) : Long?
        abstract var loadingSnackbar: Snackbar?
        abstract fun syncComplete(page : Int?, totalNumberMessages : Long?, channelId : String?, syncFinished: Boolean)


    }
    interface FragPresenter : BasePresenter<MessagesContract.Fragment> {

        fun loadImage(imageView: ImageView, imageUrl: String)
        fun getUsers(): ArrayList<out Parcelable>
        fun setChannelData(channelType: String, channelUsers: ArrayList<ChannelUserModel>)
        fun onMessageClick(message: MessageDisplayModel?)
        fun onSocketNewMessage(data: JSONObject)
        fun getChannel(channelId : String)
        fun requestAdapter(channelId: Long, title: String?)
        fun requestSend(text: CharSequence?, currentTime : Date?, resending: Boolean, messageToResend : MessageDisplayModel?)
        fun resume()
        fun pause()
        fun deleteMessage(message: MessageDisplayModel)
        fun checkIfStorageHasHole(channelId: String)
        fun syncWithServer(pageToLoad: Int, isScrollingOlderMessages: Boolean)
        fun convertForDisplay(dbMessages: List<MessageDBModel>): ArrayList<MessageDisplayModel>

    }


}
