/*
 * Lets the user search for notification recipients (student guardians, classrooms or schools),
 * pick some, and hand the picks to the notification composer. The injected presenter runs the
 * queries and calls back into this view through updateData, syncComplete, noMoreDataToLoad and
 * updateFragmentUIOnCallFailure, while the two adapters report taps through addOrRemoveRecipient
 * and removeSelectedRecipient. The selection lives in recipientsSelected: onCreateView fills it
 * from the fragment arguments before onViewCreated shows it as chips, and every list that arrives
 * is checked against it so selected rows stay marked. Paging is driven by the scroll listener,
 * which is guarded by isRecipientListUpdateFinished, isThereDataToLoad and currentPage; presenter
 * callbacks reset those flags.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.utils.Utils
import com.willowtreeapps.spruce.Spruce
import com.willowtreeapps.spruce.animation.DefaultAnimations
import com.willowtreeapps.spruce.sort.LinearSort
import kotlinx.android.synthetic.main.fragment_chat_recipient_search.*
import kotlinx.android.synthetic.main.fragment_chat_recipient_search.view.*
import org.koin.android.ext.android.inject

/**
 * A simple [Fragment] subclass.
 * Use the [NotifRecipientSearchFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class NotifRecipientSearchFragment : NotifRecipientSearchContract.View(),
    NotifRecipientSearchAdapter.RecipientSearchEventHandler,
    NotifRecipientSelectedItemsAdapter.RecipientSelectedEventHandler {

    override fun launchRecipientSearchFragment(recipientsSelected: ArrayList<Any>) {

    }

    /**
     * Koin resolves the presenter lazily on first access, so onCreateView's setNotificationAction
     * call is the first to create it.
     */
    override val presenter: NotifRecipientSearchContract.Presenter by inject()

    /**
     * Set in onAttach only when the host implements the listener, and cleared in onDetach.
     */
    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Kept from onCreateOptionsMenu so selection changes can show or hide the done item; it stays
     * null until the menu is created, hence the safe calls.
     */
    private var fragmentMenu: Menu? = null

    private var spruceAnimator: Animator? = null
    /**
     * Built in onViewCreated but only attached to the list when updateData first creates the
     * search adapter.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The list last given to updateData, passed back to the presenter with each page request.
     */
    private var recipientList = ArrayList<Any>()
    private lateinit var recyclerViewRecipients: RecyclerView
    /**
     * The current selection: taken from the "recipients" argument, toggled by
     * updateSelectedRecipientsList and emptied in onDetach.
     */
    private var recipientsSelected = ArrayList<Any>()
    /**
     * A copy of the selection made at view creation, so later toggles do not change it; the
     * presenter reads it through getOldRecipientsSelectedList.
     */
    private var oldRecipientsSelected = ArrayList<Any>()
    /**
     * The last page the scroll listener asked for. It is reset to 0 by triggerSearchQuery and by
     * the first syncComplete.
     */
    private var currentPage: Int = 0
    /**
     * Stays false while a scroll-triggered page request is in flight, so repeated onScrolled calls
     * at the bottom send only one request.
     */
    private var isRecipientListUpdateFinished = true
    private var currentQuery: String = ""
    /**
     * Chooses between classroom and student searches when paging; it is null when the fragment has
     * no arguments.
     */
    private var notificationActionSelected: String? = ""
    /**
     * Cleared 500 ms after the first animation starts, so later layout passes do not replay it.
     */
    private var firstTimePlayingAnimation = true
    private var firstTimeDisplayingFragment = true
    /**
     * Set false by noMoreDataToLoad to stop paging; syncComplete sets it true again.
     */
    private var isThereDataToLoad = true

    override fun noData() {
        TODO("not implemented")
    }

    override fun noDataOrNetwork() {
        TODO("not implemented")
    }

    /**
     * Called when a request finishes. It reopens the paging gate and the adapter's loading state.
     * Only on the first completion does it hide the keyboard and reset currentPage.
     */
    override fun syncComplete() {
        progressbar.visibility = View.GONE
        isRecipientListUpdateFinished = true
        isThereDataToLoad = true
        // recyclerViewRecipients is lateinit and assigned in onViewCreated, so this callback must
        // not arrive before the view exists; a list with no adapter yet is skipped.
        recyclerViewRecipients.apply {
            (adapter as NotifRecipientSearchAdapter?)?.noMoreDataToLoad = false
        }
        if (firstTimeDisplayingFragment) {
            currentPage = 0
            Utils.hideKeyboard(activity)
            firstTimeDisplayingFragment = false
        }
    }

    /**
     * Closes the scroll gate and tells the adapter; notifyDataSetChanged redraws every row so the
     * adapter can reflect the flag.
     */
    override fun noMoreDataToLoad() {
        isThereDataToLoad = false
        (recyclerViewRecipients.adapter as NotifRecipientSearchAdapter).apply {
            noMoreDataToLoad = true
            notifyDataSetChanged()
        }
    }

    override fun displayNoData() {
        no_data_found_text.visibility = View.VISIBLE
        progressbar.visibility = View.GONE
    }

    override fun displayData() {
        no_data_found_text.visibility = View.GONE
    }

    /**
     * checkSelectedRecipients marks the list in place and returns the same list, so recipientList
     * also carries the selection flags. The first call creates the adapter and attaches
     * linearLayoutManager, whose layout passes start playRecyclerAnimation; later calls only swap
     * the items.
     */
    override fun updateData(data: ArrayList<Any>) {
        val adapter =  recyclerRecipients.adapter as NotifRecipientSearchAdapter?
        recipientList = data
        val listWithSelected = checkSelectedRecipients(data)
        if (adapter == null) {
            recyclerRecipients.adapter =
                NotifRecipientSearchAdapter(listWithSelected, listWithSelected, this)

            recyclerRecipients.layoutManager = linearLayoutManager

        } else {
            adapter.updateRecipients(listWithSelected)


        }
    }
    /**
     * For example, after page 2 was requested currentPage is 2; a failure sets it to 1, so the
     * next scroll asks for page 2 again.
     */
    override fun updateFragmentUIOnCallFailure() {
        // A page request from the scroll listener failed: step back so it is requested again.
        if (!isRecipientListUpdateFinished && isThereDataToLoad) currentPage -= 1
        isRecipientListUpdateFinished = true

    }
    /**
     * Sets isSelected on each item in data that matches a selected recipient of the same type.
     * Students match by studentId, classrooms by id and schools by title. Flags are only ever set
     * to true here, never cleared, and the loop does selected × data comparisons. Example: if a
     * classroom with id 7 is selected and a new page holds that classroom and some students, only
     * the classroom gets flagged.
     */
    private fun checkSelectedRecipients(data: ArrayList<Any>): ArrayList<Any> {

        // Check for selected recipients in the new data added to the list
        if (data.isNotEmpty() && recipientsSelected.isNotEmpty()) {
            for (i in recipientsSelected.indices) {
                for (j in data.indices) {
                    // Check if the recipient is a student recipient
                    if (data[j] is NotifRecipientModel && recipientsSelected[i] is NotifRecipientModel) {
                        val studentId = (data[j] as NotifRecipientModel).studentId
                        if ((recipientsSelected[i] as NotifRecipientModel).studentId == studentId) {
                            val studentExists = data[j] as NotifRecipientModel
                            studentExists.isSelected = true
                            data[j] = studentExists
                        }
                    } else if (data[j] is NotifClassroomModel && recipientsSelected[i] is NotifClassroomModel) {
                        // Check if the recipient is a classroom recipient
                        val classId = (data[j] as NotifClassroomModel).id
                        if ((recipientsSelected[i] as NotifClassroomModel).id == classId) {
                            val classExists = data[j] as NotifClassroomModel
                            classExists.isSelected = true
                            data[j] = classExists
                        }
                    } else if (data[j] is NotifSchoolModel && recipientsSelected[i] is NotifSchoolModel) {
                        val schoolTitle = (data[j] as NotifSchoolModel).title
                        if ((recipientsSelected[i] as NotifSchoolModel).title == schoolTitle) {
                            val schoolExists = data[j] as NotifSchoolModel
                            schoolExists.isSelected = true
                            data[j] = schoolExists
                        }
                    }

                }
            }

        }

        return data
    }

    override fun triggerSearchQuery(query: String) {
        TODO("not implemented")
    }

    /**
     * Stores the query so scroll-triggered page requests reuse it and resets currentPage to 0; the
     * page argument goes to the presenter unchanged.
     */
    override fun triggerSearchQuery(query: String, page: Int) {
        this.currentQuery = query
        this.currentPage = 0
        presenter.query(query, page)

    }

    /**
     * Replaces whatever adapters are attached to both lists with the ones the presenter supplies.
     */
    override fun setAdapters(
        recipientAdapter: NotifRecipientSearchAdapter,
        selectedRecipientAdapter: NotifRecipientSelectedItemsAdapter
    ) {
        recyclerRecipients.adapter = recipientAdapter
        recyclerSelectedRecipients.adapter = selectedRecipientAdapter
    }

    /**
     * Creates the chip adapter on the first call and afterwards only pushes the new list into it;
     * the adapter also receives the search list view.
     */
    private fun updateSelectedRecipients(listOfRecipients: ArrayList<Any>) {

        if (recyclerSelectedRecipients.adapter == null) {
            recyclerSelectedRecipients.adapter =
                NotifRecipientSelectedItemsAdapter(
                    listOfRecipients,
                    activity,
                    recyclerRecipients,
                    this
                )
        } else {
            (recyclerSelectedRecipients.adapter as NotifRecipientSelectedItemsAdapter)
                .updateSelectedRecipients(listOfRecipients)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call the framework never calls onCreateOptionsMenu, and the done item would
        // not appear.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat_recipient_search, container, false)

        // Unpack the fragment arguments
        notificationActionSelected =
            arguments?.getString(NotificationsActivity.NOTIFICATION_ACTION_SELECTED)
        // The presenter gets the action here, before onViewCreated attaches the view to it.
        presenter.setNotificationAction(notificationActionSelected)
        var recipients: ArrayList<Any>? = null
        if (arguments != null) {
            // This is an unchecked cast to ArrayList<Any>; the result is null when the key is
            // absent.
            recipients = arguments!!.getParcelableArrayList<Parcelable>("recipients") as ArrayList<Any>?
        }

        recipients?.apply {
            recipientsSelected = this
        }
        // A separate copy, so the snapshot keeps the selection as it was when the view was
        // created.
        oldRecipientsSelected = ArrayList(recipientsSelected)
        // Set adapter for the selected recipients recycler view to an empty list
        if (view.recyclerSelectedRecipients.adapter == null) {
            // An empty chip adapter is put in place now; onViewCreated's updateSelectedRecipients
            // then fills it with the real selection.
            view.recyclerSelectedRecipients.adapter =
                NotifRecipientSelectedItemsAdapter(
                    ArrayList(),
                    activity,
                    view.recyclerRecipients,
                    this
                )
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    /**
     * Interaction callback that the hosting activity may implement.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Runs after every layout pass of linearLayoutManager, but animates only when rows exist and
     * the first-time flag is still set. Rows are ordered top to bottom and each starts 25 ms after
     * the one above; each fades in and slides over 200 ms. Passes within the 500 ms window can
     * restart the animation.
     */
    private fun playRecyclerAnimation() {
        recyclerViewRecipients = recyclerRecipients
        if (recyclerViewRecipients.childCount > 0 && firstTimePlayingAnimation) {
            spruceAnimator =
                Spruce.SpruceBuilder(recyclerViewRecipients)
                    .sortWith(LinearSort(25L, false, LinearSort.Direction.TOP_TO_BOTTOM))
                    .animateWith(
                        DefaultAnimations.fadeInAnimator(recyclerViewRecipients, 200),
                        ObjectAnimator.ofFloat(
                            recyclerViewRecipients,
                            "translationY",
                            -recyclerViewRecipients.width.toFloat(), 0f
                        )
                            .setDuration(200)
                    )
                    .start()

            // A no-argument Handler binds to the calling thread's looper, and layout runs on the
            // main thread, so the flag is cleared there.
            Handler().postDelayed({
                firstTimePlayingAnimation = false
            }, 500)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must happen before requestAdapter and searchUIManager below, because those can lead
        // to presenter callbacks on this view.
        presenter.view = this
        // Set here too: with recipients selected, searchUIManager shows no empty list, so the first
        // sync completes before updateData gives the list the layout manager whose layout passes
        // run playRecyclerAnimation.
        recyclerViewRecipients = recyclerRecipients

        linearLayoutManager =
            object : LinearLayoutManager(activity) {
                override fun onLayoutChildren(
                    recycler: RecyclerView.Recycler?,
                    state: RecyclerView.State
                ) {
                    super.onLayoutChildren(recycler, state)
                    playRecyclerAnimation()
                }
            }

        updateSelectedRecipients(recipientsSelected)

        // The presenter's recipient type is set from the first element only.
        if (recipientsSelected.size > 0) {
            if (recipientsSelected[0] is NotifRecipientModel) {
                presenter.setRecipientSelectedType("studentGuardian")
            } else if (recipientsSelected[0] is NotifClassroomModel) {
                presenter.setRecipientSelectedType("classroom")
            } else if (recipientsSelected[0] is NotifSchoolModel) {
                presenter.setRecipientSelectedType("school")
            }
        }

        // Create a Flex Box Layout Manager
        val manager = FlexboxLayoutManager(activity)
        // Rows that wrap let the chips flow onto new lines as the selection grows.
        manager.flexDirection = FlexDirection.ROW
        manager.justifyContent = JustifyContent.FLEX_START
        manager.flexWrap = FlexWrap.WRAP

        recyclerSelectedRecipients.layoutManager = manager

        recyclerRecipients.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any change of scroll state hides the keyboard.
                Utils.hideKeyboard(activity)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // canScrollVertically(1) is false once the list is at its bottom, which is where
                // the next page is requested.
                if (!recyclerView.canScrollVertically(1)

                ) {
                    val itemCount = recyclerView.adapter?.itemCount ?: 0
                    // At least two items are needed. An empty list, or one with a single row,
                    // never pages, and the two flags block repeat or closed requests.
                    if (itemCount > 1 && isRecipientListUpdateFinished && isThereDataToLoad) {

                        isRecipientListUpdateFinished = false
                        // Classroom notifications page through classroom contacts; every other
                        // action, including a null one, pages through student contacts.
                        if (notificationActionSelected == NotificationsActivity.CLASSROOM_NOTIFICATION) {
                            presenter.searchClassroomContacts(
                                currentQuery,
                                currentPage + 1,
                                recipientList
                            )
                        } else {
                            presenter.searchStudentContacts(
                                currentQuery,
                                currentPage + 1,
                                recipientList
                            )
                        }

                        // The page counter goes up as soon as the request is sent;
                        // updateFragmentUIOnCallFailure steps it back if the call fails.
                        currentPage += 1


                    }
                }
            }
        })
        presenter.requestAdapter()
        // With no selection, this shows the progress bar and calls updateData with an empty list,
        // which attaches the adapter and layout manager.
        searchUIManager(SEARCHING_FOR_RECIPIENTS)

    }

    /**
     * Returns the snapshot itself, not a copy.
     */
    override fun getOldRecipientsSelectedList(): ArrayList<Any> {
        return oldRecipientsSelected
    }

    /**
     * Clears both selection lists and sets the presenter's type to "none", so a later attach
     * starts from the arguments alone.
     */
    override fun onDetach() {
        super.onDetach()

        recipientsSelected = ArrayList()
        oldRecipientsSelected = ArrayList()
        presenter.setRecipientSelectedType("none")
        mListener = null
    }

    /**
     * Both adapters call this. The toggle in updateSelectedRecipientsList decides whether an entry
     * is added or removed from what is already present, while isAdded only picks what happens
     * next. Adding sets the type and opens the composer with the whole selection; removing updates
     * the type, the done item and the chips.
     */
    override fun addOrRemoveRecipient(
        recipient: Any,
        isAdded: Boolean
    ) {

        Utils.hideKeyboard(activity)
        updateSelectedRecipientsList(recipient)

        if (isAdded) {
            if (recipient is NotifRecipientModel) {
                presenter.setRecipientSelectedType("studentGuardian")
            } else if (recipient is NotifClassroomModel) {
                presenter.setRecipientSelectedType("classroom")
            } else if (recipient is NotifSchoolModel) {
                presenter.setRecipientSelectedType("school")
            }

            (activity as NotificationsActivity).displayFragment(
                recipientsSelected,
                ViewPrefs.NOTIFICATON_VIEW.notification_composer
            )
        } else {

            // when a recipient get removed, we first check if its the last/only recipient
            // we update recipient type to none, as there is no more selected recipients
            if (recipientsSelected.size == 0) {
                presenter.setRecipientSelectedType("none")
            }

            fragmentMenu?.findItem(R.id.recipient_selection_done)?.isVisible =
                recipientsSelected.size != 0
            updateSelectedRecipients(recipientsSelected)


            recyclerSelectedRecipients.smoothScrollToPosition(recipientsSelected.size)
        }

    }

    /**
     * Toggles the recipient, using the same type-specific keys as checkSelectedRecipients: the
     * first match is removed, and if nothing matches the recipient is appended. The break right
     * after remove matters, because continuing to iterate a list that was just changed would throw
     * ConcurrentModificationException.
     */
    private fun updateSelectedRecipientsList(recipient: Any) {
        // so that there is no duplication
        if (recipientsSelected.isNotEmpty()) {

            var recipientRemoved = false

            for (selected in recipientsSelected) {
                if (selected is NotifRecipientModel && recipient is NotifRecipientModel) {
                    if (selected.studentId == recipient.studentId) {
                        recipientsSelected.remove(selected)
                        recipientRemoved = true
                        break
                    }

                } else if (selected is NotifClassroomModel && recipient is NotifClassroomModel) {
                    if (selected.id == recipient.id) {
                        recipientsSelected.remove(selected)
                        recipientRemoved = true
                        break
                    }

                } else if (selected is NotifSchoolModel && recipient is NotifSchoolModel) {
                    if (selected.title == recipient.title) {
                        recipientsSelected.remove(selected)
                        recipientRemoved = true
                        break
                    }

                }

            }

            if (!recipientRemoved) {
                recipientsSelected.add(recipient)
            }

        } else {
            // First added recipient which cannot be the same one duplicated
            recipientsSelected.add(recipient)

        }
    }

    /**
     * Switches the hint, progress and empty-result views for the four state strings; any other
     * string changes nothing. In the searching state with recipients already selected, the current
     * list is kept as it is.
     */
    override fun searchUIManager(option: String) {
        if (option == SEARCHING_FOR_RECIPIENTS) {

            search_hint_text.visibility = View.GONE
            no_data_found_text.visibility = View.GONE

            // Only enable progress bar when there is no recipient selected ( user starting a notification )
            // and as the result to the query is loading
            if (recipientsSelected.size == 0) {
                progressbar.visibility = View.VISIBLE
                updateData(ArrayList<Any>())
            }

        } else if (option == RECIPIENTS_FOUND) {

            no_data_found_text.visibility = View.GONE
            search_hint_text.visibility = View.GONE

        } else if (option == START_SEARCHING_HINT) {
            search_hint_text.visibility = View.VISIBLE
            progressbar.visibility = View.GONE
            no_data_found_text.visibility = View.GONE
            // Clearing the list through updateData also keeps the selection check and the
            // first-time adapter setup in one place.
            updateData(ArrayList<Any>())

        } else if (option == NO_RESULTS_FOUND) {

            search_hint_text.visibility = View.GONE
            progressbar.visibility = View.GONE
            no_data_found_text.visibility = View.VISIBLE
            updateData(ArrayList<Any>())
        }
    }

    override fun removeLastItem() {


    }

    /**
     * ArrayList.remove relies on the element's equals, not the studentId, id and title keys used
     * in updateSelectedRecipientsList.
     */
    override fun removeSelectedRecipient(recipient: Any) {

        recipientsSelected.remove(recipient)
        val itemAdapter = recyclerRecipients.adapter as NotifRecipientSearchAdapter?
        itemAdapter?.cancelItemSelection(recipient)
        updateSelectedRecipients(recipientsSelected)

        if (recipientsSelected.size == 0) {
            presenter.setRecipientSelectedType("none")
        }

        fragmentMenu?.findItem(R.id.recipient_selection_done)?.isVisible =
            recipientsSelected.size != 0

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipient_search_menu, menu)
        fragmentMenu = menu
        // The done item is shown only while something is selected, the same rule used after each
        // removal.
        fragmentMenu?.findItem(R.id.recipient_selection_done)?.isVisible =
            recipientsSelected.size != 0
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Done sends the current selection to the composer through the hosting
        // NotificationsActivity.
        return if (id == R.id.recipient_selection_done) {

            (activity as NotificationsActivity).displayFragment(
                recipientsSelected,
                ViewPrefs.NOTIFICATON_VIEW.notification_composer
            )

            true
        } else {
            super.onOptionsItemSelected(item)
        }


    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NotifRecipientSearchFragment.
     */
    companion object {
        /**
         * State keys passed to searchUIManager, compared there by string equality.
         */
        val SEARCHING_FOR_RECIPIENTS = "searching_for_recipients"
        val NO_RESULTS_FOUND = "no_results_found"
        val RECIPIENTS_FOUND = "recipients_found"
        val START_SEARCHING_HINT = "start_searching_hint"

        /**
         * Creates the fragment without arguments, so the action and recipients read in
         * onCreateView are null and the selection starts empty.
         */
        @JvmStatic
        fun newInstance() =
            NotifRecipientSearchFragment()

    }
}
