/*
 * Backs a RecyclerView that shows each selected recipient as a chip, followed by one search field
 * as the last row. Tapping a chip asks the event handler to remove that recipient. Typing in the
 * field moves the screen between hint, typing and results states, and text of three or more
 * characters is passed to the query listener. The owner replaces the selection with
 * updateSelectedRecipients, which rebinds every row.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.utils.inflate
import kotlinx.android.synthetic.main.item_recipient_search_view.view.*
import kotlinx.android.synthetic.main.item_selected_recipient.view.*

class RecipientSelectedItemsAdapter(
  private var recipientsSelected: List<RecipientModel>,
  private var activity: Activity?,
  var eventHandler: RecipientSearchUIEventHandler,
  var listener: RecipientQueryListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  // View-type codes chosen by getItemViewType and read back in onCreateViewHolder.
  private val VIEW_ITEM_SELECTED = 255
  private val VIEW_SEARCH = 256

  interface RecipientSearchUIEventHandler {
    fun removeSelectedRecipient(recipient: RecipientModel)
    fun searchUIManager(option: String)
    fun removeLastItem()
  }

  interface RecipientQueryListener {
    fun triggerSearchQuery(query: String)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == VIEW_ITEM_SELECTED) {
      ItemViewHolder(parent.inflate(R.layout.item_selected_recipient))
    } else {
      SearchViewHolder(parent.inflate(R.layout.item_recipient_search_view))
    }
  }

  // The search view is always the last item, after the selected recipients
  override fun getItemViewType(position: Int): Int {
    return if (position == recipientsSelected.size) {
      VIEW_SEARCH
    } else {
      VIEW_ITEM_SELECTED
    }
  }

  override fun getItemCount(): Int {
    // The extra row is the search field, so an empty selection still shows it at position 0; with
    // two selected, the count is 3.
    return recipientsSelected.size + 1
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ItemViewHolder) {
      holder.bind(recipient = recipientsSelected[position], clickHandler = eventHandler)
    } else if (holder is SearchViewHolder) {
      holder.bind(activity = activity, eventHandler = eventHandler, listener = listener)
    }
  }

  fun updateSelectedRecipients(data: List<RecipientModel>) {
    recipientsSelected = data
    // Rebinds every row, including the search row, whose bind sets up its SearchView and listener
    // again.
    notifyDataSetChanged()
  }

  class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(
      activity: Activity?,
      eventHandler: RecipientSearchUIEventHandler,
      listener: RecipientQueryListener
    ) {
      // Get the SearchView and set the searchable configuration
      val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager // Assumes current activity is the searchable activity

      itemView.recipient_search.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))

      // SearchView maxWidth is in pixels; isIconified false shows the field open instead of as an
      // icon.
      itemView.recipient_search.maxWidth = 500
      itemView.recipient_search.isIconified = false

      itemView.recipient_search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
          Utils.hideKeyboard(activity)
          // Returning true marks the submit as handled here, so the SearchView doesn't run its
          // default search action; submit only hides the keyboard.
          return true
        }

        override fun onQueryTextChange(query: String): Boolean {
          // "ab" gives the typing state, "abc" switches to results and starts a query, and
          // clearing the text brings back the start hint.
          if (query.length >= 3) {
            eventHandler.searchUIManager(RecipientSearchFragment.RECIPIENTS_FOUND)
            listener.triggerSearchQuery(query = query)
          } else if (query.isEmpty()) {
            eventHandler.searchUIManager(RecipientSearchFragment.START_SEARCHING_HINT)
          } else {
            eventHandler.searchUIManager(RecipientSearchFragment.SEARCHING_FOR_RECIPIENTS)
          }

          // Returning false leaves the SearchView's own handling of text changes, such as
          // suggestions, in place.
          return false
        }
      })
    }
  }

  class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(recipient: RecipientModel, clickHandler: RecipientSearchUIEventHandler) {
      // The name string takes first name, then last name, as its format arguments.
      itemView.selected_recipient_name.text = String.format(
          itemView.resources.getString(R.string.recipient_name_text), recipient.firstName, recipient.lastName
      )

      // The whole chip layout is the tap target, and tapping it hands this recipient to the
      // handler for removal.
      itemView.selected_recipient_layout.setOnClickListener {
        clickHandler.removeSelectedRecipient(recipient = recipient)
      }
    }
  }


}
