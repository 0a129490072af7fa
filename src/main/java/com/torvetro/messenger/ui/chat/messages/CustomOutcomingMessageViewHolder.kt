/*
 * Binds an outgoing chat text bubble on top of the library's default binding. It shows the
 * formatted creation time, switches a sending indicator and an error-plus-delete pair on or off
 * from the message's delivery flags, and tints the bubble by the author's user type, using the
 * same three-color mapping as the incoming holder. Every bind sets all four status views, so a
 * recycled holder never keeps the state of the message it showed before.
 */
package com.torvetro.messenger.ui.chat.messages

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvetro.messenger.R
import com.torvetro.messenger.utils.formatTime
import com.torvetro.messenger.views.ChannelListAvatar
import com.stfalcon.chatkit.messages.MessageHolders

class CustomOutcomingMessageViewHolder internal constructor(itemView: View) :
        MessageHolders.OutcomingTextMessageViewHolder<MessageDisplayModel>(itemView) {
    /**
     * Holds the message from the most recent onBind, replaced on each bind.
     */
    private var messageObject: MessageDisplayModel? = null

    /**
     * These status views are looked up once per holder, so the outgoing layout must contain all
     * four IDs or construction fails.
     */
    private val messageError: TextView = itemView.findViewById(R.id.message_error)
    private val deleteButton: ImageView = itemView.findViewById(R.id.delete_button)
    private val sendingText: TextView = itemView.findViewById(R.id.message_sending_text)
    private val sendingProgressbar: ProgressBar = itemView.findViewById(R.id.progressbar_sending)

    override fun onBind(message: MessageDisplayModel) {
        super.onBind(message)
        messageObject = message
        time.text = message.createdDate.formatTime()
        messageObject?.let {
            // Sent messages hide the error and delete controls; among them, a message still
            // awaiting approval shows the sending text and spinner, while an approved one shows
            // neither.
            if (!it.notSent) {
                messageError.visibility = View.GONE
                deleteButton.visibility = View.GONE
                if (it.waitingForApproval) {
                    sendingText.visibility = View.VISIBLE
                    sendingProgressbar.visibility = View.VISIBLE
                } else {
                    sendingText.visibility = View.GONE
                    sendingProgressbar.visibility = View.GONE
                }
            } else if (it.notSent) {
                sendingText.visibility = View.GONE
                sendingProgressbar.visibility = View.GONE
                messageError.visibility = View.VISIBLE
                deleteButton.visibility = View.VISIBLE
            }
        }

        // Same mapping as for incoming bubbles: staff to classroom, admin to school, contact and
        // guardian to guardian.
        val userColor: Int = when (message.userObj.userType) {
            ChannelListAvatar.UserType.STAFF -> {
                ContextCompat.getColor(itemView.context, R.color.scopeClassroom)
            }
            ChannelListAvatar.UserType.ADMIN -> {
                ContextCompat.getColor(itemView.context, R.color.scopeSchool)
            }
            ChannelListAvatar.UserType.CONTACT, ChannelListAvatar.UserType.GUARDIAN -> {
                ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
            }
        }
        // MULTIPLY blends the chosen color with the drawable's own pixels, so the bubble shape
        // keeps its shading while taking the sender's hue.
        val bubbleDrawable = bubble.background as Drawable
        bubbleDrawable.clearColorFilter()
        bubbleDrawable.setColorFilter(userColor, PorterDuff.Mode.MULTIPLY)
        bubble.background = bubbleDrawable
    }
}
