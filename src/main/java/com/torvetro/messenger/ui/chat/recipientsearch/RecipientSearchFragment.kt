/*
 * Runs the screen where the user searches for chat recipients and picks them before opening a
 * channel. The presenter pushes results and state changes in through the view contract methods,
 * and taps from the two adapters come back through the handler interfaces. Picks live in the
 * companion's shared recipientsSelected list, which outlives any single instance until onDestroy
 * clears it. Both the results list and the chip list are rebuilt from that list. Most methods
 * dereference view with !!, so they must run only while the fragment's view exists.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.snackbar.Snackbar
import com.torvetro.messenger.R
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.views.RecyclerViewMaxHeight

import org.koin.android.ext.android.inject

class RecipientSearchFragment : RecipientSearchContract.View(),
        RecipientSearchAdapter.RecipientSelectEventHandler, RecipientSelectedItemsAdapter.RecipientSearchUIEventHandler {

    override val presenter:RecipientSearchContract.Presenter
        by inject()

    /**
     * The four state strings are the keys that searchUIManager switches on. Their setters are
     * private, so other code can read them but not change them.
     */
    companion object {
        var RECIPIENTS_FOUND = "recipients_found"
            private set
        var SEARCHING_FOR_RECIPIENTS = "searching_for_recipients"
            private set
        var NO_RESULTS_FOUND = "no_results_found"
            private set
        var START_SEARCHING_HINT = "start_searching_hint"
            private set
        // Shared by every instance of this class; in this class it is cleared only in onDestroy.
        var recipientsSelected = ArrayList<RecipientModel>()

        fun newInstance(): RecipientSearchFragment = RecipientSearchFragment()
    }

    override fun noData() {
        TODO("not implemented")
    }

    override fun noDataOrNetwork() {
        TODO("not implemented")

    }


    /**
     * A contact can be selected only while nothing is picked yet. Otherwise this shows a long,
     * red, multi-line snackbar anchored on the results list and returns false. For example, with
     * one recipient already picked, any further contact tap is refused.
     */
    override fun canSelectContact() : Boolean {
        return if(recipientsSelected.isEmpty()) {
            true
        } else {
            val errorSnackbar = Snackbar.make(view!!.findViewById<RecyclerView>(R.id.recyclerRecipients), R.string.cannot_add_contact_to_group, Snackbar.LENGTH_LONG)

            errorSnackbar.view.setBackgroundColor(ContextCompat.getColor(errorSnackbar.view.context, R.color.material_red_900))
            val snackbarView : TextView = errorSnackbar.view.findViewById(R.id.snackbar_text)
            snackbarView.setSingleLine(false)
            errorSnackbar.show()
            false
        }
    }

    /**
     * Allows another recipient when nothing is picked, or when the first pick is not of type
     * CONTACT, so a contact pick must stay alone. With a CONTACT at index 0, it shows the same red
     * multi-line snackbar with a different message and returns false. Only the first element's
     * type is checked.
     */
    override fun canAddRecipient() : Boolean {
        return if (recipientsSelected.isEmpty() || (!recipientsSelected.isEmpty() && recipientsSelected[0].typeEnum != RecipientModel.RecipientType.CONTACT ) ) {
            true
        } else {
            val errorSnackbar = Snackbar.make(view!!.findViewById<RecyclerView>(R.id.recyclerRecipients), R.string.no_group_contact_chat, Snackbar.LENGTH_LONG)

            errorSnackbar.view.setBackgroundColor(ContextCompat.getColor(errorSnackbar.view.context, R.color.material_red_900))
            val snackbarView : TextView = errorSnackbar.view.findViewById(R.id.snackbar_text)
            snackbarView.setSingleLine(false)
            errorSnackbar.show()
            false
        }
    }

    /**
     * Replaces both adapters at once. Later updates go through whichever adapters are attached.
     */
    override fun setAdapters(recipientAdapter: RecipientSearchAdapter, selectedRecipientAdapter: RecipientSelectedItemsAdapter) {
        view!!.findViewById<RecyclerView>(R.id.recyclerRecipients).adapter = recipientAdapter
        view!!.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).adapter = selectedRecipientAdapter
    }


    override fun syncComplete() {
        view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
    }

    override fun displayNoData() {
        view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.VISIBLE
    }

    override fun displayData() {
        view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.GONE
    }

    /**
     * Marks the entries in data that are already picked. It then builds the results adapter on
     * first use, or hands the list to the existing adapter. The same list is passed as both
     * constructor arguments.
     */
    override fun updateData(data: MutableList<RecipientModel>) {

        var adapter =view!!.findViewById<RecyclerView>(R.id.recyclerRecipients).adapter as RecipientSearchAdapter?

        var checkedSelectedRecipients = checkSelectedRecipients(data)

        if (adapter == null) {
            view!!.findViewById<RecyclerView>(R.id.recyclerRecipients).adapter = RecipientSearchAdapter(checkedSelectedRecipients, checkedSelectedRecipients, this)
        } else {
            adapter?.updateRecipients(checkedSelectedRecipients)
        }
    }

    /**
     * Mutates data in place and returns that same list, matching on userId only. With picked
     * userIds [5] and data userIds [3, 5], only data[1] gets isSelected = true. Flags are only
     * ever set here, never cleared, and an empty list on either side skips the loops.
     */
    private fun checkSelectedRecipients(data : MutableList<RecipientModel>): MutableList<RecipientModel> {
        if (!data.isEmpty() && !recipientsSelected.isEmpty()) {

            for (i in 0..recipientsSelected.size - 1) {
                for (j in 0..data.size - 1)  {
                    if (recipientsSelected[i].userId == data[j].userId) {
                        data[j].isSelected = true
                    }
                }
            }
        }
        return data
    }

    /**
     * Uses the same create-or-update pattern as updateData, but for the chip list of picks.
     */
    private fun updateSelectedRecipients(recipients: List<RecipientModel>) {

        var adapter =view!!.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).adapter as RecipientSelectedItemsAdapter?

        if (adapter == null) {
            view!!.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).adapter = RecipientSelectedItemsAdapter(recipients, activity, this, presenter)
        } else {
            adapter?.updateSelectedRecipients(recipients)
        }
    }

    /**
     * The options menu must be requested so that onCreateOptionsMenu runs and fragmentMenu gets
     * set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View {
        val view = inflater.inflate(R.layout.fragment_chat_recipient_search, container, false)

        // Installs an empty chip adapter on the fresh layout, so the selected-recipients list has
        // an adapter from the start.
        var adapter = view.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).adapter as RecipientSelectedItemsAdapter?

        if (adapter == null) {

            var emptyListSelectedRecipients = ArrayList<RecipientModel>()
            view.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).adapter = RecipientSelectedItemsAdapter(emptyListSelectedRecipients, activity, this, presenter)
        }
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter needs its view set before the searchUIManager call below, which starts the
        // screen in its hint state.
        presenter.view = this
        view.findViewById<RecyclerView>(R.id.recyclerRecipients).layoutManager = LinearLayoutManager(activity)
        // Chips for picked recipients flow left to right and wrap onto new lines.
        val layoutManager = FlexboxLayoutManager(activity)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        layoutManager.flexWrap = FlexWrap.WRAP
        view.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recyclerRecipients).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any change in the scroll state of the results list hides the soft keyboard.
                Utils.hideKeyboard(activity)
            }
        })

        searchUIManager(START_SEARCHING_HINT)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the shared list so that the next instance starts with no picks.
        recipientsSelected.clear()
    }


    /**
     * Runs after the picks change. It hides the keyboard, shows the done item only when something
     * is picked, refreshes the chips and scrolls the chip list toward its end, at position
     * recipientsSelected.size.
     */
    override fun addOrRemoveRecipient() {
        Utils.hideKeyboard(activity)
        var doneMenuItem = fragmentMenu?.findItem(R.id.recipient_selection_done)
        doneMenuItem?.isVisible = recipientsSelected.size != 0
        updateSelectedRecipients(recipientsSelected)
        view!!.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipients).smoothScrollToPosition(recipientsSelected.size)
    }

    /**
     * Sets the hint, progress bar and no-results text for one of the four companion state strings;
     * any other string changes nothing. The hint, searching and no-results states also empty the
     * results list through updateData.
     */
    override fun searchUIManager(option: String) {
        when (option) {
            RECIPIENTS_FOUND -> {
                view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.search_hint_text).visibility = View.GONE

            }
            START_SEARCHING_HINT -> {
                updateData(ArrayList())
                view!!.findViewById<TextView>(R.id.search_hint_text).visibility = View.VISIBLE
                view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.GONE
            }

            SEARCHING_FOR_RECIPIENTS -> {
                view!!.findViewById<TextView>(R.id.search_hint_text).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.GONE
                view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                updateData(ArrayList())
            }
            NO_RESULTS_FOUND -> {
                view!!.findViewById<TextView>(R.id.search_hint_text).visibility = View.GONE
                view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.no_data_found_text).visibility = View.VISIBLE
                updateData(ArrayList())
            }
        }

    }

    override fun updateFragmentUIOnCallFailure() {}

    override fun removeLastItem() {}


    /**
     * Undoes a pick by removing it from the shared list. It then clears the pick's mark in the
     * results adapter if one is attached, refreshes the chips and hides the done item once the
     * list is empty.
     */
    override fun removeSelectedRecipient(recipient: RecipientModel) {
        recipientsSelected.remove(recipient)
        (view!!.findViewById<RecyclerView>(R.id.recyclerRecipients).adapter as RecipientSearchAdapter?)?.cancelItemSelection(recipient)
        updateSelectedRecipients(recipientsSelected)
        fragmentMenu?.findItem(R.id.recipient_selection_done)?.isVisible = recipientsSelected.size != 0
    }

    /**
     * Null until onCreateOptionsMenu runs, so the safe calls on it skip menu updates before then.
     */
    private var fragmentMenu: Menu? = null


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipient_search_menu, menu)
        fragmentMenu = menu
        super.onCreateOptionsMenu(menu, inflater)

    }

    /**
     * On done, converts each pick into a NewChannelRecipientModel and passes the list to the
     * presenter, using an empty type string when typeString is null. Returns true for done and
     * passes every other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {

            R.id.recipient_selection_done -> {

                val listToSend = ArrayList<NewChannelRecipientModel>()
                for(i in recipientsSelected) {
                    // Recipients with a negative user id are sent without one
                    if (i.userId >= 0)
                        listToSend.add(NewChannelRecipientModel(i.userId, i.guardianId, i.typeString ?: ""))
                    else
                        listToSend.add(NewChannelRecipientModel(null, i.guardianId, i.typeString ?: ""))
                }

                presenter.getOrCreateNewChannel(listToSend)

            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }
}
