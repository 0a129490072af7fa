/*
 * Shows a list of message channels in a RecyclerView, with one extra footer row after the last
 * channel. getItemViewType picks a row kind for each position. Channels with new messages get a
 * bold variant. The footer becomes a loader, a hidden loader or an empty item, depending on two
 * public flags. Both channel holders drop the current user from the channel's users, build a names
 * line through Utils and a role summary through getRecipientTypesString, then pick an avatar type
 * from the remaining users' roles. Taps go to the ChannelClickListener with the channel id and its
 * new-messages flag, and updateChannels swaps the list and redraws every row.
 */
package com.torvetro.messenger.ui.main.channels

import android.content.res.Resources
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.inflate
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.views.ChannelListAvatar
import kotlinx.android.synthetic.main.item_channel.view.*

import java.text.SimpleDateFormat
import java.util.Locale

class ChannelsAdapter(
    var channels: List<ChannelModel>,
    private val listener: ChannelClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids must stay distinct, because onCreateViewHolder maps each one back to a holder
     * class and layout.
     */
    private val VIEW_CHANNEL_NORMAL = 91
    private val VIEW_CHANNEL_NEW_MESSAGES = 92
    private val VIEW_BOTTOM_LOADER = 93
    private val VIEW_BOTTOM_LOADER_HIDDEN = 94
    private val VIEW_EMPTY_ITEM = 95

    /**
     * Chooses whether holders read a channel's usersArray (search results) or its users list. Only
     * rows bound after it changes are affected.
     */
    private var isFromSearch: Boolean = false
    /**
     * Together with noMoreDataToLoad, this decides only the footer row's type. A change shows once
     * the footer is rebound, for example after updateChannels.
     */
    var hideLoadingSpinner: Boolean = false
    var noMoreDataToLoad: Boolean = false

    /**
     * One formatter is shared by all rows. "MMM d" with Locale.US renders a timestamp as, for
     * example, "Mar 5".
     */
    private val dateFormatter = SimpleDateFormat("MMM d", Locale.US)

    /**
     * The footer sits at position channels.size because getItemCount adds one. If noMoreDataToLoad
     * is true and hideLoadingSpinner is false, it is the empty item. If noMoreDataToLoad is false
     * and hideLoadingSpinner is true, it is the hidden loader. If both are false, or both are
     * true, it is the visible loader.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == channels.size) {
            if (noMoreDataToLoad && !hideLoadingSpinner) {
                VIEW_EMPTY_ITEM
            } else {
                if (!noMoreDataToLoad && hideLoadingSpinner) {
                    VIEW_BOTTOM_LOADER_HIDDEN
                } else {
                    VIEW_BOTTOM_LOADER
                }
            }

        } else {
            val channel = channels[position]
            if (channel.hasNewMessages)
                VIEW_CHANNEL_NEW_MESSAGES
            else
                VIEW_CHANNEL_NORMAL
        }
    }

    /**
     * Both channel kinds inflate the same item_channel layout and differ only in how they bind it.
     * The else branch covers VIEW_EMPTY_ITEM.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_CHANNEL_NORMAL -> return ChannelNormalViewHolder(
                parent.inflate(R.layout.item_channel),
                listener
            )
            VIEW_CHANNEL_NEW_MESSAGES -> return ChannelMessagesViewHolder(
                parent.inflate(R.layout.item_channel),
                listener
            )
            VIEW_BOTTOM_LOADER -> return BottomLoaderViewHolder(
                parent.inflate(R.layout.item_loader_bottom_list)
            )
            VIEW_BOTTOM_LOADER_HIDDEN -> return BottomLoaderViewHolder(
                parent.inflate(R.layout.item_loader_bottom_list_hidden)
            )
            else -> return EmptyItemViewHolder(
                parent.inflate(R.layout.item_bottom_empty)
            )
        }
    }

    fun setIsFromSearch(isFromSearch: Boolean) {
        this.isFromSearch = isFromSearch
    }

    /**
     * The extra slot is the footer, so an empty channel list still yields one row.
     */
    override fun getItemCount() = channels.size + 1

    /**
     * Channel holders are created only for positions below channels.size, so indexing channels
     * here never reaches the footer position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChannelNormalViewHolder -> {
                holder.bind(channels[position], dateFormatter)
            }
            is ChannelMessagesViewHolder -> {
                holder.bind(channels[position], dateFormatter)
            }
            is BottomLoaderViewHolder -> {
                holder.bind()
            }
            is EmptyItemViewHolder -> {
                holder.bind()
            }
        }
    }

    /**
     * Replaces the list reference without diffing. The full refresh also re-evaluates the footer's
     * type.
     */
    fun updateChannels(data: List<ChannelModel>) {
        this.channels = data
        notifyDataSetChanged()
    }

    inner class ChannelNormalViewHolder(view: View, private val listener: ChannelClickListener) :
        RecyclerView.ViewHolder(view) {
        internal fun clickChannel(channelId: Long, channelHasUnreadMessages: Boolean) =
            listener.clickChannel(channelId, channelHasUnreadMessages)

        fun bind(channel: ChannelModel, dateFormatter: SimpleDateFormat) {
            val view = itemView
            // Copies the users into a new list, so removing the current user below leaves the
            // channel's own list untouched.
            var users =
                if (!isFromSearch) ArrayList(channel.users.toList()) else ArrayList(channel.usersArray.toList())

            // Leave the current user out of the recipients
            for (user in users) {
                // Only the first entry matching the signed-in user's id is removed. Breaking right
                // after remove stops the loop from iterating on a list it has just changed.
                if (user.id == UserPrefs.userId) {
                    users.remove(user)
                    break
                }
            }
            val recipientText = Utils.getRecipientNameString(users, view.resources)

            val subjectText = getRecipientTypesString(users, view.resources)

            view.recipient_txt.text = recipientText
            view.title_txt.text = channel.lastMessageContent

            // A channel without a timestamp shows no date, also on a row recycled from another
            view.date_txt.text = channel.lastMessageTimestamp?.let { dateFormatter.format(it) }

            view.recipient_desc_txt.text =
                subjectText

            view.setOnClickListener { clickChannel(channel.id, channel.hasNewMessages) }

            // Starts as GUARDIAN. Any admin sets ADMIN and ends the loop. Otherwise the last
            // teacher or contact seen decides. For example, [teacher, contact] gives CONTACT,
            // [contact, teacher] gives STAFF, and [teacher, schoolAdmin] gives ADMIN.
            var type: ChannelListAvatar.UserType = ChannelListAvatar.UserType.GUARDIAN
            for (user in users) {
                when {
                    user.schoolAdmin || user.districtAdmin -> {
                        type = ChannelListAvatar.UserType.ADMIN
                        break
                    }
                    user.teacher -> type = ChannelListAvatar.UserType.STAFF
                    user.isContact -> type = ChannelListAvatar.UserType.CONTACT
                }
            }
            view.avatar_img.setType(type)
        }
    }

    /**
     * Binds the same fields as the normal holder, but in bold.
     */
    inner class ChannelMessagesViewHolder(view: View, private val listener: ChannelClickListener) :
        RecyclerView.ViewHolder(view) {
        internal fun clickChannel(channelId: Long, channelHasUnreadMessages: Boolean) =
            listener.clickChannel(channelId, channelHasUnreadMessages)

        fun bind(channel: ChannelModel, dateFormatter: SimpleDateFormat) {
            val view = itemView
            var users =
                if (!isFromSearch) ArrayList(channel.users.toList()) else ArrayList(channel.usersArray.toList())

            // Leave the current user out of the recipients
            for (user in users) {
                if (user.id == UserPrefs.userId) {
                    users.remove(user)
                    break
                }
            }
            val recipientText = Utils.getRecipientNameString(users, view.resources)

            val subjectText = getRecipientTypesString(users, view.resources)

            view.recipient_txt.text = recipientText
            // Bold is set on each bind. RecyclerView pools holders by view type, so these bold
            // views are reused only for channels with new messages.
            view.recipient_txt.setTypeface(Typeface.DEFAULT_BOLD)
            view.title_txt.text = channel.lastMessageContent
            view.title_txt.setTypeface(Typeface.DEFAULT_BOLD)

            view.date_txt.text = channel.lastMessageTimestamp?.let { dateFormatter.format(it) }
            view.date_txt.setTypeface(Typeface.DEFAULT_BOLD)

            view.recipient_desc_txt.text =
                subjectText
            view.recipient_desc_txt.setTypeface(Typeface.DEFAULT_BOLD)

            // Unlike the normal holder, there is no contact branch here. A channel of only
            // contacts keeps the GUARDIAN avatar in this row kind.
            var type: ChannelListAvatar.UserType = ChannelListAvatar.UserType.GUARDIAN
            for (user in users) {
                when {
                    user.schoolAdmin || user.districtAdmin -> {
                        type = ChannelListAvatar.UserType.ADMIN
                        break
                    }
                    user.teacher -> type = ChannelListAvatar.UserType.STAFF
                }
            }
            view.avatar_img.setType(type)

            // Rows of this type always pass true for the unread flag, since the type is chosen
            // from hasNewMessages.
            view.setOnClickListener { clickChannel(channel.id, channel.hasNewMessages) }
        }
    }

    /**
     * count starts at 1 because an entry is created when the first user of that type is met.
     */
    data class DisplayUserTypeModel(val type: UserPrefs.UserType, var count: Int = 1)

    /**
     * Groups the users by role, keeping the order in which each role first appears. Each group is
     * turned into a plural phrase, and the number of groups selects the sentence template.
     */
    fun getRecipientTypesString(userList: ArrayList<ChannelUserModel>, resources: Resources): String {

        var trimmedUserList = ArrayList<DisplayUserTypeModel>()

        for (user in userList) {
            // Earlier branches win. A user flagged as both districtAdmin and teacher counts as a
            // district admin, and a user with no flag counts as a parent.
            val type = when {
                user.districtAdmin -> UserPrefs.UserType.DISTRICTADMIN
                user.schoolAdmin -> UserPrefs.UserType.SCHOOLADMIN
                user.teacher -> UserPrefs.UserType.TEACHER
                user.parent -> UserPrefs.UserType.PARENT
                user.student -> UserPrefs.UserType.STUDENT
                user.isContact -> UserPrefs.UserType.SMSCONTACT
                else -> UserPrefs.UserType.PARENT
            }
            var found = false
            // A linear search is enough here, since the mapping above yields at most six distinct
            // types.
            for (item in trimmedUserList) {
                if (type == item.type) {
                    item.count++
                    found = true
                    break
                }
            }
            if (!found)
                trimmedUserList.add(DisplayUserTypeModel(type))
        }

        /**
         * Example: users [teacher, parent, teacher] group into TEACHER(2) and PARENT(1). That
         * gives two phrases, which are passed to channel_recipient_type_two.
         */
        val displayArray = ArrayList<String>()
        for (user in trimmedUserList) {
            val formattedText = when (user.type) {
                UserPrefs.UserType.DISTRICTADMIN -> resources.getQuantityString(
                    R.plurals.district_admin_channel_type,
                    user.count,
                    user.count
                )
                UserPrefs.UserType.SCHOOLADMIN -> resources.getQuantityString(
                    R.plurals.school_admin_channel_type,
                    user.count,
                    user.count
                )
                UserPrefs.UserType.TEACHER -> resources.getQuantityString(
                    R.plurals.teacher_channel_type,
                    user.count,
                    user.count
                )
                UserPrefs.UserType.STUDENT -> resources.getQuantityString(
                    R.plurals.student_channel_type,
                    user.count,
                    user.count
                )
                UserPrefs.UserType.PARENT -> resources.getQuantityString(
                    R.plurals.parent_channel_type,
                    user.count,
                    user.count
                )
                // SMS contacts use a single fixed string whatever their count.
                UserPrefs.UserType.SMSCONTACT -> resources.getString(R.string.channel_recipients_description_contact)
                else -> resources.getQuantityString(
                    R.plurals.parent_channel_type,
                    user.count,
                    user.count
                )
            }
            displayArray.add(formattedText)
        }

        /**
         * Zero groups occurs when no users remain after removing the current user. The text then
         * falls back to the current user's own type name. With five or more groups, only the first
         * five phrases are passed to the five-slot template.
         */
        return when (displayArray.size) {
            0 -> String.format(
                resources.getString(
                    R.string.channel_recipient_type_one,
                    UserPrefs.userType.toString()
                )
            )
            1 -> String.format(
                resources.getString(R.string.channel_recipient_type_one, displayArray[0])
            )
            2 -> String.format(
                resources.getString(
                    R.string.channel_recipient_type_two, displayArray[0],
                    displayArray[1]
                )
            )
            3 -> String.format(
                resources.getString(
                    R.string.channel_recipient_type_three, displayArray[0],
                    displayArray[1], displayArray[2]
                )
            )
            4 -> String.format(
                resources.getString(
                    R.string.channel_recipient_type_four, displayArray[0],
                    displayArray[1], displayArray[2], displayArray[3]
                )
            )
            else -> String.format(
                resources.getString(
                    R.string.channel_recipient_type_five, displayArray[0],
                    displayArray[1], displayArray[2], displayArray[3], displayArray[4]
                )
            )
        }
    }

    /**
     * bind has nothing to set, because the loader layouts carry no per-row data.
     */
    class BottomLoaderViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        fun bind() {
        }
    }

    /**
     * bind is empty, because this footer row shows only its static layout.
     */
    class EmptyItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
        }
    }

    /**
     * Receives the id of the tapped channel and whether it had new messages when it was bound.
     */
    interface ChannelClickListener {
        fun clickChannel(channelID: Long, channelHasUnreadMessages: Boolean)
    }

}
