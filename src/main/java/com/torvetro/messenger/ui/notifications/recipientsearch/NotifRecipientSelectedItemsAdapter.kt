/*
 * Shows the chosen notification recipients as rows followed by one trailing row, which is a live
 * search field, a tappable hint or an empty footer. The rows come from a list kept in the
 * companion object, so every instance of this adapter reads the same list, and
 * updateSelectedRecipients replaces it for all of them. The view holders handle no taps or query
 * edits themselves; each forwards them to the RecipientSelectedEventHandler passed in at
 * construction.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.utils.inflate

class NotifRecipientSelectedItemsAdapter(
    private var recipientsSelected: ArrayList<Any>,
    private var activity: Activity?,
    private var recyclerRecipients: RecyclerView?,
    var eventHandler: RecipientSelectedEventHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These lists are shared by all instances; getItemViewType and the hint row read
     * notificationActionSelected, so it must be set before binding.
     */
    companion object {
        var recipientsSelectedList = ArrayList<Any>()
        var notificationActionSelected: String? = ""
    }

    /**
     * These values only need to differ from one another so that onCreateViewHolder can tell the
     * row kinds apart.
     */
    private val VIEW_ITEM_SELECTED = 255
    private val VIEW_SEARCH = 256
    private val VIEW_HINT = 257
    private val VIEW_EMPTY = 258


    /**
     * Any type not matched here, including VIEW_EMPTY, falls through to the empty footer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_ITEM_SELECTED -> ItemViewHolder(parent.inflate(R.layout.item_selected_recipient))
            VIEW_HINT -> HintViewHolder(parent.inflate(R.layout.item_hint_recipient_notification))
            VIEW_SEARCH -> SearchViewHolder(parent.inflate(R.layout.item_recipient_search_view))
            else -> EmptyViewHolder(parent.inflate(R.layout.item_bottom_empty))
        }
    }

    // The last position holds the search field, the hint or an empty footer;
    // every other position holds a selected recipient
    override fun getItemViewType(position: Int): Int {
        // With two recipients selected, positions 0 and 1 are recipient rows and position 2 is the
        // trailing row.
        return if (position == recipientsSelectedList.size) {
            if (recyclerRecipients != null) VIEW_SEARCH
            else if (recyclerRecipients == null && notificationActionSelected != NotificationsActivity.SCHOOL_NOTIFICATION){
                VIEW_HINT
            }else{
                VIEW_EMPTY
            }
        } else {
            VIEW_ITEM_SELECTED
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the trailing row, so an empty selection still yields a count of 1.
        return recipientsSelectedList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val recipient = recipientsSelectedList[position]
            holder.bind(recipient, eventHandler)
        } else if (holder is HintViewHolder) {
            holder.bind(recipientsSelectedList, eventHandler)
        } else if (holder is SearchViewHolder) {
            // The `!!` relies on VIEW_SEARCH being chosen only when recyclerRecipients was
            // non-null in getItemViewType.
            holder.bind(activity, recyclerRecipients!!, eventHandler)
        }else if(holder is EmptyViewHolder){
            holder.bind(recipientsSelectedList, eventHandler)
        }
    }

    /**
     * Each bind sets a new click listener, so a recycled row never keeps the previous recipient's
     * handler.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            recipient: Any,
            eventHandler: RecipientSelectedEventHandler
        ) {
            val view = itemView

            if (recipient is NotifRecipientModel) {
                // The displayed name fills the recipient_name_text format string with the first
                // name and then the last name.
                view.findViewById<TextView>(R.id.selected_recipient_name).text =
                    String.format(
                        view.resources.getString(R.string.recipient_name_text),
                        recipient.firstName,
                        recipient.lastName
                    )
                view.findViewById<LinearLayout>(R.id.selected_recipient_layout)
                    .setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            eventHandler.removeSelectedRecipient(recipient)
                        }
                    })
            } else if (recipient is NotifClassroomModel) {
                view.findViewById<TextView>(R.id.selected_recipient_name).text =
                    recipient.extTitle
                view.findViewById<LinearLayout>(R.id.selected_recipient_layout)
                    .setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            eventHandler.removeSelectedRecipient(recipient)
                        }
                    })
            }else if(recipient is NotifSchoolModel){
                // School entries get no click listener (a recycled row's is cleared), so they
                // cannot be removed by tapping.
                view.findViewById<TextView>(R.id.selected_recipient_name).text = recipient.title
                view.findViewById<LinearLayout>(R.id.selected_recipient_layout).setOnClickListener(null)
            }

        }
    }

    /**
     * The hint's click listener is attached only when the action is not a school notification.
     */
    class HintViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            recipientsSelected: ArrayList<Any>,
            eventHandler: RecipientSelectedEventHandler
        ) {
            val view = itemView

            if(notificationActionSelected != NotificationsActivity.SCHOOL_NOTIFICATION){
                view.findViewById<TextView>(R.id.item_hint_recipient_notif).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Passes the selected list to the handler so the search screen can
                            // start from the current selection.
                            eventHandler.launchRecipientSearchFragment(recipientsSelected)
                        }
                    })
            }


        }
    }

    class SearchViewHolder(view : View) : RecyclerView.ViewHolder(view){
        fun bind(activity: Activity?, recyclerRecipients:RecyclerView, eventHandler: RecipientSelectedEventHandler){
            val view = itemView

            // Links the SearchView to the activity's searchable configuration and shows it
            // expanded rather than as an icon.
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE)
                    as SearchManager
            view.findViewById<SearchView>(R.id.recipient_search).setSearchableInfo(
                searchManager.getSearchableInfo(activity?.componentName))
            view.findViewById<SearchView>(R.id.recipient_search).maxWidth = 500
            view.findViewById<SearchView>(R.id.recipient_search).isIconified = false
            view.findViewById<SearchView>(R.id.recipient_search).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                // Submitting only hides the keyboard; queries are already sent as the text
                // changes, and returning true marks the submit as handled.
                override fun onQueryTextSubmit(query: String): Boolean {
                    Utils.hideKeyboard(activity)
                    return true

                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // With "ab" the UI only switches state, "abc" runs a query for page 0, and
                    // clearing the field runs an empty query for page 0.
                    if (newText.length >= 3){
                        eventHandler.searchUIManager(NotifRecipientSearchFragment.RECIPIENTS_FOUND)
                        eventHandler.triggerSearchQuery(newText, 0)
                    }else if (newText.isEmpty()){
                        eventHandler.searchUIManager(NotifRecipientSearchFragment.SEARCHING_FOR_RECIPIENTS)
                        eventHandler.triggerSearchQuery("", 0)
                    }else{
                        eventHandler.searchUIManager(NotifRecipientSearchFragment.SEARCHING_FOR_RECIPIENTS)
                    }

                    // Returning false leaves the SearchView to apply its default handling of the
                    // change.
                    return false
                }
            })
        }
    }

    /**
     * The footer only fills the trailing position and binds nothing.
     */
    class EmptyViewHolder(view : View): RecyclerView.ViewHolder(view){
        fun bind(
            recipientsSelected: ArrayList<Any>,
            eventHandler: RecipientSelectedEventHandler){

        }
    }

    /**
     * Stores the caller's list by reference and rebinds every row, because the trailing row moves
     * when the list size changes.
     */
    fun updateSelectedRecipients(data: ArrayList<Any>) {
        recipientsSelectedList = data
        notifyDataSetChanged()

    }


    /**
     * Implemented by the screen that runs the search; this adapter always passes page 0 to
     * triggerSearchQuery.
     */
    interface RecipientSelectedEventHandler {
        fun launchRecipientSearchFragment(recipientsSelected: ArrayList<Any>)
        fun removeSelectedRecipient(recipient: Any)
        fun triggerSearchQuery(query: String, page: Int)
        fun searchUIManager(option: String)
        fun removeLastItem()
    }
}
