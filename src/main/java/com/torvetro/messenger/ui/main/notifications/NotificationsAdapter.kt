/*
 * Shows a paged list of notifications in a RecyclerView and picks one of five row kinds per
 * position: delivered, still sending, failed to send, and a trailing footer that is either a
 * loader row or an empty row. getItemViewType picks the kind from each model's pending and unsent
 * flags, onCreateViewHolder inflates the matching layout, and onBindViewHolder branches on the
 * holder's class to fill it. Taps go to the one NotificationClickListener held by the adapter. A
 * failed row first parses its stored recipient or classroom selection from JSON and passes it on
 * so the caller can resend. Callers replace the whole list through updateNotifications, which
 * redraws every row.
 */
package com.torvetro.messenger.ui.main.notifications

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.utils.inflate
import kotlinx.android.synthetic.main.item_notification.view.*
import kotlinx.android.synthetic.main.item_notification_unsent.view.*

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

class NotificationsAdapter(
    var notifications: MutableList<NotificationModel>,
    private val listener: NotificationClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Shared by every bound row; the fixed pattern and Locale.US give text like "Mar 5" whatever
     * the device language is.
     */
    private val dateFormatter = SimpleDateFormat("MMM d", Locale.US)

    /**
     * These codes only need to differ from each other, since getItemViewType returns them and
     * onCreateViewHolder matches them.
     */
    private val VIEW_ITEM = 897
    private val VIEW_ITEM_PENDING = 898
    private val VIEW_ITEM_UNSENT = 899
    private val VIEW_BOTTOM_LOADER = 900
    private val VIEW_EMPTY_ITEM = 901

    /**
     * Decides which footer is shown at the last position. Setting it does not notify the adapter,
     * so the footer changes only when that position is bound again, for example after
     * updateNotifications.
     */
    var noMoreDataToLoad = false

    /**
     * The else branch covers VIEW_EMPTY_ITEM and any other code. Pending and unsent rows use the
     * same layout but have different view types, so a recycled holder always keeps its own class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_ITEM -> ItemViewHolder(parent.inflate(R.layout.item_notification), listener)
            VIEW_ITEM_PENDING -> ItemPendingViewHolder(parent.inflate(R.layout.item_notification_unsent), listener)
            VIEW_ITEM_UNSENT -> ItemUnsentViewHolder(parent.inflate(R.layout.item_notification_unsent), listener)
            VIEW_BOTTOM_LOADER -> BottomLoaderViewHolder(parent.inflate(R.layout.item_loader_bottom_list))
            else -> EmptyItemViewHolder(parent.inflate(R.layout.item_bottom_empty))
        }
    }

    /**
     * The extra slot is the footer, so an empty list still gives a count of 1, and that single row
     * is the footer.
     */
    override fun getItemCount(): Int {
        return notifications.size + 1
    }

    /**
     * The footer check must come first so that notifications[size] is never read. With 3
     * notifications, positions 0 to 2 are rows and position 3 is the footer. A model flagged both
     * pending and unsent becomes VIEW_ITEM_UNSENT, because the pending branch excludes unsent.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            (position == notifications.size) -> {
                if (noMoreDataToLoad) {
                    VIEW_EMPTY_ITEM
                } else {
                    VIEW_BOTTOM_LOADER
                }
            }
            (notifications[position].pendingNotification && !notifications[position].unsentNotification) -> {
                VIEW_ITEM_PENDING
            }
            (notifications[position].unsentNotification) -> {
                VIEW_ITEM_UNSENT
            }
            else -> {
                VIEW_ITEM
            }
        }
    }


    /**
     * Each holder class gets the model at the same index. Footer holders ignore the position, so
     * the index past the list is never read here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> holder.bind(notifications[position], dateFormatter)
            is ItemPendingViewHolder -> holder.bind(notifications[position], dateFormatter)
            is ItemUnsentViewHolder -> holder.bind(notifications[position], dateFormatter)
            is BottomLoaderViewHolder -> holder.bind()
            is EmptyItemViewHolder -> holder.bind()
        }
    }

    /**
     * Takes the caller's list as it is and rebinds every row, footer included, with no per-item
     * diffing.
     */
    fun updateNotifications(data: MutableList<NotificationModel>) {
        notifications = data
        notifyDataSetChanged()
    }


    /**
     * A delivered notification; tapping the row asks the listener to open its details.
     */
    class ItemViewHolder(
        view: View,
        val listener: NotificationClickListener
    ) : RecyclerView.ViewHolder(view) {

        @SuppressLint("SetTextI18n")
        fun bind(
            notification: NotificationModel,
            dateFormatter: SimpleDateFormat
        ) {
            // Several ids mean a grouped send. For example, three ids put "3" into the group
            // label; a single id shows the model's recipientLabel.
            val notificationIds = Utils.extractNotificationIds(notification.sameNotificationIdsStr)
            if (notificationIds.size > 1) {
                this.itemView.title_txt.text = String.format(
                    itemView.context.getString(R.string.group_notification_label),
                    notificationIds.size.toString()
                )
            } else {
                this.itemView.title_txt.text = notification.recipientLabel
            }

            this.itemView.body_txt.text = notification.message
            this.itemView.date_txt.text = dateFormatter.format(notification.createdAt)
            // Only the school and classroom types get their own colors. Every other type,
            // studentGuardianNotification included, falls through to scopeGuardian.
            val color = when (notification.notificationType) {
                "schoolNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeSchool
                )
                "classroomNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeClassroom
                )
                else -> ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
            }
            this.itemView.type_indicator.setBackgroundColor(color)
            // The handler is set again on each bind, so a recycled row reports the item it now
            // shows. It passes the raw id string, not the parsed list.
            this.itemView.setOnClickListener {
                listener.clickNotification(notification.sameNotificationIdsStr, notification.notificationType, notification.message)
            }

        }
    }

    /**
     * Row for a notification that is still being sent. It shows a spinner and the sending text,
     * and this bind attaches no tap handler.
     */
    class ItemPendingViewHolder(
        view: View,
        val listener: NotificationClickListener
    ) : RecyclerView.ViewHolder(view) {

        @SuppressLint("SetTextI18n")
        fun bind(
            notification: NotificationModel,
            dateFormatter: SimpleDateFormat
        ) {
            val notificationIds = Utils.extractNotificationIds(notification.sameNotificationIdsStr)
            if (notificationIds.size > 1) {
                this.itemView.unsent_title_txt.text = String.format(
                    itemView.context.getString(R.string.group_notification_label),
                    notificationIds.size.toString()
                )
            } else {
                this.itemView.unsent_title_txt.text = notification.recipientLabel
            }
            // Both visibilities are set on every bind rather than left to layout defaults, because
            // the failed-row holder sets the opposite state on the same layout.
            this.itemView.unsent_error_image.visibility = View.GONE
            this.itemView.unsent_loading.visibility = View.VISIBLE
            this.itemView.unsent_status.text =
                itemView.context.getString(R.string.notification_sending_text)
            this.itemView.unsent_body_txt.text = notification.message
            this.itemView.unsent_date_txt.text = dateFormatter.format(notification.createdAt)

            val color = when (notification.notificationType) {
                "schoolNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeSchool
                )
                "classroomNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeClassroom
                )
                else -> ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
            }
            this.itemView.unsent_type_indicator.setBackgroundColor(color)
        }
    }

    /**
     * Row for a notification that failed to send. Tapping it puts the row back into the sending
     * look and hands the parsed selection to the listener for a retry.
     */
    class ItemUnsentViewHolder(
        view: View,
        val listener: NotificationClickListener
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Private pass-through so the click lambda calls the listener with the already parsed
         * lists.
         */
        private fun clickUnsentNotification(
            recipientsSelected: java.util.ArrayList<NotifRecipientModel>,
            classroomsSelected: java.util.ArrayList<NotifClassroomModel>,
            notificationType: String,
            message: String?,
            notificationModel: NotificationModel
        ) {
            listener.clickUnsentNotification(
                recipientsSelected,
                classroomsSelected,
                notificationType,
                message,
                notificationModel
            )
        }

        @SuppressLint("SetTextI18n")
        fun bind(
            notification: NotificationModel,
            dateFormatter: SimpleDateFormat
        ) {
            // Uses the same title rule as the other rows: a count label for grouped sends and
            // recipientLabel otherwise.
            val notificationIds = Utils.extractNotificationIds(notification.sameNotificationIdsStr)
            if (notificationIds.size > 1) {
                this.itemView.unsent_title_txt.text = String.format(
                    itemView.context.getString(R.string.group_notification_label),
                    notificationIds.size.toString()
                )
            } else {
                this.itemView.unsent_title_txt.text = notification.recipientLabel
            }
            // These are reset on every bind because a tap flips them to the spinner. Without the
            // reset, a recycled holder could keep showing loading for a different failed item.
            this.itemView.unsent_error_image.visibility = View.VISIBLE
            this.itemView.unsent_loading.visibility = View.GONE
            this.itemView.unsent_body_txt.text = notification.message
            this.itemView.unsent_status.text =
                itemView.context.getString(R.string.notif_unsent_notification_warning)
            this.itemView.unsent_date_txt.text = dateFormatter.format(notification.createdAt)
            // The TypeTokens capture the full generic ArrayList type, so Gson builds typed model
            // elements. Both are created again on each bind.
            val gson = Gson()
            val typeGuardian: Type =
                object : TypeToken<java.util.ArrayList<NotifRecipientModel?>?>() {}.type
            val typeClassroom: Type =
                object : TypeToken<java.util.ArrayList<NotifClassroomModel?>?>() {}.type
            // Both lists start empty, so the listener always gets non-null lists. At most one of
            // them is filled: a null or empty JSON string, or any type other than the two checked
            // below, leaves both empty.
            var guardiansSelectedArray = java.util.ArrayList<NotifRecipientModel>()
            var classroomsSelectedArray = java.util.ArrayList<NotifClassroomModel>()
            // The stored selection is JSON whose element type depends on the notification type
            if (notification.recipientsSelected != null && notification.recipientsSelected!!.length > 0) {
                // A studentGuardianNotification fills only the guardians list and a
                // classroomNotification fills only the classrooms list; the other list stays
                // empty.
                if (notification.notificationType == "studentGuardianNotification") {
                    guardiansSelectedArray =
                        gson.fromJson(notification.recipientsSelected, typeGuardian)
                } else if (notification.notificationType == "classroomNotification") {
                    classroomsSelectedArray =
                        gson.fromJson(notification.recipientsSelected, typeClassroom)
                }
            }


            val color = when (notification.notificationType) {
                "schoolNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeSchool
                )
                "classroomNotification" -> ContextCompat.getColor(
                    itemView.context,
                    R.color.scopeClassroom
                )
                else -> ContextCompat.getColor(itemView.context, R.color.scopeGuardian)
            }
            this.itemView.unsent_type_indicator.setBackgroundColor(color)
            // The lambda captures the lists parsed in this bind. It switches the row to the
            // spinner before calling the listener, so the feedback shows even before any list
            // refresh.
            this.itemView.setOnClickListener {
                this.itemView.unsent_error_image.visibility = View.GONE
                this.itemView.unsent_loading.visibility = View.VISIBLE
                clickUnsentNotification(
                    guardiansSelectedArray,
                    classroomsSelectedArray,
                    notification.notificationType,
                    notification.message,
                    notification
                )
            }

        }
    }


    /**
     * The footer layouts are static, so bind does nothing; the method exists to keep dispatch the
     * same as for the other holders.
     */
    class BottomLoaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {}
    }

    class EmptyItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {}
    }


    /**
     * Implemented by the screen that owns the adapter. clickNotification gets the unparsed id
     * string, while clickUnsentNotification gets the parsed selection lists plus the full model.
     */
    interface NotificationClickListener {
        fun clickNotification(notificationIds: String, notificationType: String, message: String?)
        fun clickUnsentNotification(
            recipientsSelected: ArrayList<NotifRecipientModel>,
            classroomsSelected: ArrayList<NotifClassroomModel>,
            notificationType: String,
            message: String?,
            notificationModel: NotificationModel
        )
    }
}
