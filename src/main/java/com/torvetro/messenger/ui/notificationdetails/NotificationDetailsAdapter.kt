/*
 * Renders recipient rows for the notification details screen from a mixed list, choosing each
 * row's text by the item's runtime type in ItemViewHolder.bind. Every row inflates the same
 * item_recipient layout, so onCreateViewHolder ignores viewType.
 */
package com.torvetro.messenger.ui.notificationdetails

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.inflate
import kotlinx.android.synthetic.main.item_recipient.view.*

class NotificationDetailsAdapter(
        var recipients: ArrayList<Any>
) : RecyclerView.Adapter<NotificationDetailsAdapter.ItemViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.item_recipient))
    }


    override fun getItemCount(): Int {
        return recipients.size
    }


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val recipient = recipients[position]

        holder.bind(recipient)
    }




    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        fun bind(recipient: Any) {
            // NotifRecipientModel rows fill the recipient_name_text format with first and last
            // name. Rows built by NotificationDetailsActivity are all of this type, so they take
            // this branch.
            if(recipient is NotifRecipientModel) {
                itemView.recipient_name.text = String.format(
                        itemView.resources.getString(R.string.recipient_name_text),
                        recipient.firstName, recipient.lastName
                )

                itemView.recipient_type_and_student.text = "Guardians - "


            } else if(recipient is NotifClassroomModel) {
                // Classroom models show their extTitle as the name, with fixed guardian text
                // underneath.
                itemView.recipient_name.text = recipient.extTitle
                itemView.recipient_type_and_student.text = "All Guardians (?)"
            }
        }

    }
}
