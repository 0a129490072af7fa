/*
 * Binds an incoming chat text bubble: after the library's default binding, it replaces the time
 * label with the message's formatted creation time and tints the bubble background with a color
 * chosen from the sender's user type. Staff map to the classroom color, admins to the school
 * color, and contacts and guardians share the guardian color.
 */
package com.torvetro.messenger.ui.chat.messages

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.torvetro.messenger.R
import com.torvetro.messenger.utils.formatTime
import com.torvetro.messenger.views.ChannelListAvatar
import com.stfalcon.chatkit.messages.MessageHolders

class CustomIncomingMessageViewHolder internal constructor(itemView: View) :
    MessageHolders.IncomingTextMessageViewHolder<MessageDisplayModel>(itemView) {
    override fun onBind(message: MessageDisplayModel) {
        super.onBind(message)
        time.text = message.createdDate.formatTime()
        // Because this when is used as a value it must cover every user type, so a new enum
        // constant will not compile until it is given a color here.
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
        // The cast fails if the bubble layout has no background, so the layout must supply one;
        // the filter is cleared and reapplied on every bind because view holders are recycled
        // across senders.
        val bubbleDrawable = bubble.background as Drawable
        bubbleDrawable.clearColorFilter()
        bubbleDrawable.setColorFilter(userColor, PorterDuff.Mode.MULTIPLY)
        bubble.background = bubbleDrawable
    }
}
