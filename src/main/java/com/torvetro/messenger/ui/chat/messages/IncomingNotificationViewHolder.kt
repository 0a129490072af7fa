/*
 * Binds a notification row in the message list: after the default text binding it writes the
 * message text into a dedicated notification view, then marks the row with a colored indicator and
 * a formatted type label. The classroomNotification flag selects between the classroom and
 * guardian variants, with no other type possible.
 */
package com.torvetro.messenger.ui.chat.messages

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvetro.messenger.R
import com.stfalcon.chatkit.messages.MessageHolders

class IncomingNotificationViewHolder(view: View) :
        MessageHolders.IncomingTextMessageViewHolder<MessageDisplayModel>(view) {

    override fun onBind(message: MessageDisplayModel) {
        super.onBind(message)
        itemView.findViewById<TextView>(R.id.notification_txt).text = message.text
        val resources = itemView.resources
        // Starts empty and is always overwritten by one branch below before it is displayed.
        var typeTxtFinal = ""

        // The if yields the indicator color and fills in the label as a side effect; for example,
        // true gives the classroom label inserted into the type template and the classroom color,
        // while false gives the guardian label and color.
        val typeColor = if (message.classroomNotification){
            val typeTxt = resources.getString(R.string.notification_type_classroom)
            typeTxtFinal = String.format(
                    resources.getString(R.string.message_list_notification_type), typeTxt
            )
            ContextCompat.getColor(itemView.context, R.color.scopeClassroom)
        } else {
            val typeTxt = resources.getString(R.string.notification_type_guardian)
            typeTxtFinal = String.format(
                    resources.getString(R.string.message_list_notification_type), typeTxt
            )
            ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
        }

        // The indicator strip and its label are set on every bind, so a recycled row never shows
        // the previous type.
        itemView.findViewById<View>(R.id.type_indicator)
        .setBackgroundColor(typeColor)
        itemView.findViewById<TextView>(R.id.type_indicator_txt).text = typeTxtFinal
    }
}
