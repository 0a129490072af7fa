/*
 * Binds an outgoing notification row. After ChatKit's default text binding, it fills the
 * notification text, a type label and a colored type indicator from the message's notification
 * flags.
 */
package com.torvetro.messenger.ui.chat.messages

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvetro.messenger.R
import com.stfalcon.chatkit.messages.MessageHolders

class OutgoingNotificationViewHolder(
    view: View
) : MessageHolders.OutcomingTextMessageViewHolder<MessageDisplayModel>(view) {

    override fun onBind(message: MessageDisplayModel) {
        // Runs the base outgoing text binding first, so this holder's own views are set on top of
        // it.
        super.onBind(message)
        itemView.findViewById<TextView>(R.id.notification_txt).text = message.text
        val resources = itemView.resources
        val typeString: String
        val typeColor: Int
        // Classroom wins when both flags are set. Any other message is labeled and colored as
        // guardian, including one with neither flag.
        if (message.classroomNotification) {
            // The shared type format string is filled with the localized type name.
            typeString = String.format(
                resources.getString(R.string.message_list_notification_type),
                resources.getString(R.string.notification_type_classroom)
            )
            typeColor = ContextCompat.getColor(itemView.context, R.color.scopeClassroom)
        } else {
            typeString = String.format(
                resources.getString(R.string.message_list_notification_type),
                resources.getString(R.string.notification_type_guardian)
            )
            typeColor = ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
        }
        itemView.findViewById<View>(R.id.type_indicator).setBackgroundColor(typeColor)
        itemView.findViewById<TextView>(R.id.type_indicator_txt).text = typeString
    }
}
