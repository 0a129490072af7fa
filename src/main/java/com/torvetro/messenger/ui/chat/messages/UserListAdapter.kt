/*
 * Shows a channel's users as RecyclerView rows, each with a role avatar, a role description and
 * the full name. The adapter inflates item_recipient for each new holder and hands it the user at
 * that position. The holder then picks the role from the user's flags in a fixed priority order.
 */
package com.torvetro.messenger.ui.chat.messages

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.inflate
import com.torvetro.messenger.views.ChannelListAvatar

/**
 * The list is read on every bind and size query, and this adapter never calls a notify method.
 */
class UserListAdapter(val userList: List<ChannelUserModel>)
    : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : UserViewHolder
            = UserViewHolder(parent.inflate(R.layout.item_recipient))

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount() = userList.size

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(userList[position])
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(user: ChannelUserModel) {

            // Branches are checked in order and the first true flag wins: admin beats teacher,
            // teacher beats parent, and parent beats contact. For example, a user who is both
            // teacher and parent gets the STAFF avatar and the teacher description.
            when {
                // School and district admins share the ADMIN avatar and one description.
                user.schoolAdmin || user.districtAdmin -> {
                    itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar)
                        .setType(ChannelListAvatar.UserType.ADMIN)
                    itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .setText(R.string.channel_recipients_description_schooladmin)
                }
                user.teacher -> {
                    itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar)
                        .setType(ChannelListAvatar.UserType.STAFF)
                    itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .setText(R.string.channel_recipients_description_teacher)
                }
                user.parent -> {
                    itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar)
                        .setType(ChannelListAvatar.UserType.GUARDIAN)
                    itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .setText(R.string.channel_recipients_description_guardian)
                }
                user.isContact -> {
                    itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar)
                        .setType(ChannelListAvatar.UserType.CONTACT)
                    itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .setText(R.string.channel_recipients_description_contact)
                }
                // A user with none of these flags gets the guardian avatar and no description, so
                // a recycled row shows nothing of the user it showed before.
                else -> {
                    itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar)
                        .setType(ChannelListAvatar.UserType.GUARDIAN)
                    itemView.findViewById<TextView>(R.id.recipient_type_and_student).text = ""
                }
            }

            // Set on every bind, so the avatar shows whatever visibility the recycled row had
            // before.
            itemView.findViewById<ChannelListAvatar>(R.id.recipient_avatar).visibility = View.VISIBLE
            // The name is set for every role, from the model's getFullName.
            itemView.findViewById<TextView>(R.id.recipient_name).text = user.getFullName()
        }
    }
}
