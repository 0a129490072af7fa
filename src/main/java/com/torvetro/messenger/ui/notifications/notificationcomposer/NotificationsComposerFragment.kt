/*
 * Lets a user compose a notification and send it to guardians, classrooms or the whole school.
 * onCreateView reads the chosen action and any parceled recipients from the fragment arguments and
 * attaches an empty selected-recipients adapter. onViewCreated then binds the presenter, fills
 * that list and lays the entries out as wrapping rows. recipientsSelected is the shared state:
 * removals from the adapter shrink it, and the send menu item reads it. The type of its first
 * entry picks which presenter send call runs.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSelectedItemsAdapter
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifSchoolModel
import com.torvetro.messenger.views.RecyclerViewMaxHeight
import org.koin.android.ext.android.inject

/**
 * Also acts as the selected-items adapter's event handler, so removals made in the list come back
 * through removeSelectedRecipient.
 */
class NotificationsComposerFragment : NotificationsComposerContract.Fragment(), NotifRecipientSelectedItemsAdapter.RecipientSelectedEventHandler {

    /**
     * Injected lazily by Koin; it only gets this fragment as its view in onViewCreated.
     */
    override val presenter: NotificationsComposerContract.FragPresenter by inject()

    private var fragmentMenu: Menu? = null

    private var notificationsActivity: NotificationsActivity? = null

    /**
     * Replaced by the argument value in onCreateView, which is null when the arguments lack that
     * key.
     */
    private var notificationActionSelected: String? = ""

    /**
     * Holds mixed recipient model types. Entries are removed in place, and the first entry's type
     * decides the send route.
     */
    private var recipientsSelected = arrayListOf<Any>()

    override fun displayData() {
        TODO("not implemented")
    }

    override fun syncComplete() {
        TODO("not implemented")
    }

    override fun noData() {
        TODO("not implemented")
    }

    override fun noDataOrNetwork() {
        TODO("not implemented")
    }

    override fun updateData(data: List<NotifRecipientModel>?) {
        TODO("not implemented")
    }

    override fun updateFragmentUIOnCallFailure() {
        TODO("not implemented")
    }

    /**
     * Replaces any adapter already on the selected-recipients list. It calls requireView, so it
     * needs the view to exist already.
     */
    override fun setAdapters(selectedRecipientAdapter: NotifRecipientSelectedItemsAdapter) {
        var recyclerSelectedRecipients = requireView().findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipientsNotification)
        recyclerSelectedRecipients.adapter = selectedRecipientAdapter
    }

    companion object {

        fun newInstance(): NotificationsComposerFragment = NotificationsComposerFragment()
    }


    // Updates the selected recipients shown in the UI
    private fun updateSelectedRecipients(recipientsSelected: ArrayList<Any>) {
        // The nullable cast gives null when no adapter is attached, which triggers creating one.
        var recyclerSelectedRecipients = requireView().findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipientsNotification)
        val recipientSelectedAdapter = recyclerSelectedRecipients.adapter as NotifRecipientSelectedItemsAdapter?
        if (recipientSelectedAdapter == null) {
            // Inside apply, updateSelectedRecipients resolves to the adapter's own method rather
            // than this private function, so there is no recursion.
            recyclerSelectedRecipients.adapter = NotifRecipientSelectedItemsAdapter(recipientsSelected, activity, null, this)
        } else recipientSelectedAdapter.apply { updateSelectedRecipients(recipientsSelected) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_notification_composer, container, false)

        // Assign a reference to the activity container that is hosting this.
        notificationsActivity = (activity as NotificationsActivity)


        // Check the arguments passed to this fragment and determine which action was selected
        notificationActionSelected = arguments?.getString(NotificationsActivity.NOTIFICATION_ACTION_SELECTED)
        // A "recipients" argument replaces the list wholesale instead of merging into it.
        arguments?.getParcelableArrayList<Parcelable>("recipients")?.let { recipients -> recipientsSelected = recipients as ArrayList<Any> }

        // For a school notification, replace any recipients with the entire school
        if (notificationActionSelected == NotificationsActivity.SCHOOL_NOTIFICATION) {
            // Removing the list from itself empties it, so a school notification ends up with
            // exactly one selected school entry.
            recipientsSelected.removeAll(recipientsSelected)
            var newSchool= NotifSchoolModel(title = "Entire School")
            newSchool?.apply { isSelected = true }
            recipientsSelected.add(newSchool)
        }
        var recyclerSelectedRecipients = view.findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipientsNotification)

        var recipientSelectedAdapter = recyclerSelectedRecipients.adapter as NotifRecipientSelectedItemsAdapter?
        NotifRecipientSelectedItemsAdapter.notificationActionSelected = notificationActionSelected

        // Attach an empty selected recipient adapter if none is set yet
        if (recipientSelectedAdapter == null) {
            // Starts empty; the real entries are passed in from onViewCreated.
            recyclerSelectedRecipients.adapter = NotifRecipientSelectedItemsAdapter(arrayListOf(), activity,  null, this)
        }
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter needs its view set before requestAdapter, because it may call back into
        // setAdapters.
        presenter.view = this
        presenter.requestAdapter()

        // Either fills the adapter installed in onCreateView or the one the presenter supplied.
        updateSelectedRecipients(recipientsSelected)

        // Create FlexBoxLayout to manage the display of selected recipients
        var layoutManager = FlexboxLayoutManager(activity)
        // Entries run left to right and wrap onto new lines, forming a chip-like block.
        layoutManager.apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
            flexWrap = FlexWrap.WRAP
        }
        requireView().findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipientsNotification).layoutManager = layoutManager
        // Scrolls toward the end of the list so the most recent recipient is in view.
        requireView().findViewById<RecyclerViewMaxHeight>(R.id.recyclerSelectedRecipientsNotification).smoothScrollToPosition(recipientsSelected.size)
    }

    override fun triggerSearchQuery(query: String, page: Int) {
        TODO("not implemented")
    }

    override fun removeSelectedRecipient(recipient: Any) {
        // Removes only the first entry equal to the given recipient.
        recipientsSelected.remove(recipient)
        updateSelectedRecipients(recipientsSelected)
    }

    override fun removeLastItem() {
        TODO("not implemented")
    }

    /**
     * Passes the current selection to the activity so the search screen starts from it.
     */
    override fun launchRecipientSearchFragment(recipientsSelected : ArrayList<Any>) {
       (activity as NotificationsActivity).displayFragment(recipientsSelected, ViewPrefs.NOTIFICATON_VIEW.recipient_search_notification)
    }

    override fun didUserTypeTextOrAddRecipients(): Boolean {
       // For example, empty text with one recipient still returns true.
       return (requireView().findViewById<EditText>(R.id.notifications_composer_edit_text).text.isNotEmpty() || recipientsSelected.isNotEmpty())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notification_composer_menu, menu)
        // Kept so the fragment still has the inflated menu after this callback.
        fragmentMenu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun sendNotification(recipientsSelected : ArrayList<Any>) {
        // With no recipients, only a toast is shown and nothing is sent.
        if (recipientsSelected.isEmpty()) {
            activity?.apply {
                Toast.makeText(this, "Add recipients to your notification!", Toast.LENGTH_SHORT).show()
            }
        } else {

         // Only the first entry is type-checked, and the whole list is cast to that type. For
         // example, a classroom first selects the classroom call. Every route asks for SMS.
         if (recipientsSelected[0] is NotifRecipientModel) {
                presenter.sendNotificationToGuardians(
                        notificationContent = requireView().findViewById<EditText>(R.id.notifications_composer_edit_text).text.toString(),
                        recipientsSelected = recipientsSelected as ArrayList<NotifRecipientModel>,
                        sendSms = true)
            } else if (recipientsSelected[0] is NotifClassroomModel) {
                presenter.sendNotificationToClassrooms(
                        notificationContent = requireView().findViewById<EditText>(R.id.notifications_composer_edit_text).text.toString(),
                        recipientsSelected = recipientsSelected as ArrayList<NotifClassroomModel>,
                        sendSms = true)
            } else if (recipientsSelected[0] is NotifSchoolModel) {
             // A school-wide send waits for the user to confirm in a dialog.
             startConfirmationDialog()
            }
        }
    }


    private fun startConfirmationDialog() {
        activity?.let {
            AlertDialog.Builder(it)
                    .setTitle(R.string.send_school_notification_title)
                    .setMessage(R.string.send_school_message)
                    .setPositiveButton(R.string.yes, { di, which ->
                        presenter.sendNotificationToSchool(requireView().findViewById<EditText>(R.id.notifications_composer_edit_text).text.toString(), true)
                        di.dismiss()
                    })
                    .setNegativeButton(R.string.no, { di, which ->
                        di.dismiss()
                    })
                    .create()
                    .show()
       }
    }

    override fun searchUIManager(option: String) {
        TODO("not implemented")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the send item is handled here; other items fall through to the superclass.
        when (item.itemId) {
            R.id.send_notification -> {
                sendNotification(recipientsSelected)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
