/*
 * Runs a notification-sending flow in one frame that swaps between a recipient search fragment and
 * a composer fragment, and hands the chosen recipients and the selected action to whichever one is
 * shown. onCreate reads the action from the launching intent, asks the presenter which fragment to
 * open first, and shows it with no recipients. The up button and the back key move from search
 * back to the composer with the search fragment's earlier selection. Leaving the composer asks
 * before a draft is discarded.
 */
package com.torvetro.messenger.ui.notifications

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationsComposerFragment
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSearchFragment
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifSchoolModel
import com.torvetro.messenger.utils.Utils
import com.wnafee.vector.compat.ResourcesCompat
import org.jetbrains.anko.bundleOf
import org.koin.android.ext.android.inject

class NotificationsActivity : NotificationsContract.View() {
    /**
     * Set in onCreate before any back or up handling reads it, then updated by each
     * displayFragment call.
     */
    lateinit var type: ViewPrefs.NOTIFICATON_VIEW
    override val presenter by inject<NotificationsContract.Presenter>()

    companion object {
        val SCHOOL_NOTIFICATION = "school_notification"
        val CLASSROOM_NOTIFICATION = "classroom_notification"
        val GUARDIAN_NOTIFICATION = "guardian_notification"
        // Used both as the intent extra key that onCreate reads and as the argument key the
        // fragments receive.
        val NOTIFICATION_ACTION_SELECTED = "notification_action_selected"
    }

    val schoolKey = "isSchoolNotification"
    /**
     * Holds one of the three action values above; a value that matches none of them leaves the
     * action bar title unchanged in displayFragment.
     */
    var notificationActionSelected: String = ""

    /**
     * Both fragments are created once per activity and reused on every swap, so each display
     * overwrites their arguments.
     */
    private val notifSearchFragment = NotifRecipientSearchFragment.newInstance()
    private val notifComposerFragment = NotificationsComposerFragment.newInstance()

    override fun displayFragment(recipientsSelected: ArrayList<Any>?, type: ViewPrefs.NOTIFICATON_VIEW) {
        this.type = type

        if (type == ViewPrefs.NOTIFICATON_VIEW.recipient_search_notification) {
            addBundleToFragment(notifSearchFragment, recipientsSelected)

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val fragmentContainer: FrameLayout = findViewById(R.id.notification_frame)

            // The up and back handling find this fragment again by this tag; replace removes
            // whichever fragment the frame held.
            fragmentTransaction.replace(fragmentContainer.id, notifSearchFragment,
                    "RecipientSearchNotificationFragment")
                    .commit()

            // The school action has no search title, so its title stays as it was.
            when (notificationActionSelected) {
                CLASSROOM_NOTIFICATION -> supportActionBar?.title = getString(R.string.search_class_title)
                GUARDIAN_NOTIFICATION -> supportActionBar?.title = getString(R.string.search_student_title)
            }

            val logo: Drawable? = ResourcesCompat.getDrawable(this, R.drawable.avd_anim)

            if (logo is Animatable) logo.start()

            supportActionBar?.setHomeAsUpIndicator(logo)

        } else if (type == ViewPrefs.NOTIFICATON_VIEW.notification_composer) {
            addBundleToFragment(notifComposerFragment, recipientsSelected)

            val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            val fragmentContainer: FrameLayout = findViewById(R.id.notification_frame)

            fragmentTransaction.replace(fragmentContainer.id, notifComposerFragment, "NotificationComposerFragment")
                    .commit()

            when (notificationActionSelected) {
                SCHOOL_NOTIFICATION -> {
                    supportActionBar?.title = getString(R.string.notify_school_title)
                }

                CLASSROOM_NOTIFICATION -> supportActionBar?.title = getString(R.string.notify_classroom_title)

                GUARDIAN_NOTIFICATION -> supportActionBar?.title = getString(R.string.notify_student_title)
            }

            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp)
        }
    }

    /**
     * Puts the list under "recipients" only when it is non-null, non-empty and its first element
     * is a recipient, classroom or school model. Only that first element is checked before the
     * whole list is cast to parcelables. For example, two NotifClassroomModel items with the
     * classroom action give arguments holding both items and "classroom_notification", while an
     * empty list gives only the action string.
     */
    private fun addBundleToFragment(fragment: Fragment, recipientsSelected: ArrayList<Any>?): Fragment {
        val bundle = bundleOf()

        if (recipientsSelected != null && recipientsSelected.size > 0 && recipientsSelected[0] is NotifRecipientModel) {
            bundle.putParcelableArrayList("recipients", recipientsSelected as ArrayList<out Parcelable>)

        } else if (recipientsSelected != null && recipientsSelected.size > 0 && recipientsSelected[0] is NotifClassroomModel) {
            bundle.putParcelableArrayList("recipients", recipientsSelected as ArrayList<out Parcelable>)

        } else if (recipientsSelected != null && recipientsSelected.isNotEmpty() && recipientsSelected[0] is NotifSchoolModel) {
            bundle.putParcelableArrayList("recipients", recipientsSelected as ArrayList<out Parcelable>)

        }

        bundle.putString(NOTIFICATION_ACTION_SELECTED, notificationActionSelected)

        fragment.arguments = bundle

        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        notificationActionSelected = intent.getStringExtra(NOTIFICATION_ACTION_SELECTED)

        // The first fragment comes from the view the presenter reads from ViewPrefs, not from the
        // intent.
        type = presenter.getFragmentType()

        // An empty list adds no recipients argument, so the first fragment starts with nothing
        // selected.
        var recipients = arrayListOf<Any>()

        displayFragment(recipients, type)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        // The presenter's view is lateinit, so it is attached here on every start and the
        // presenter must not use it earlier.
        presenter.view = this
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            if (type == ViewPrefs.NOTIFICATON_VIEW.recipient_search_notification) {
                val searchFragment = supportFragmentManager.findFragmentByTag("RecipientSearchNotificationFragment")
                        as NotifRecipientSearchFragment

                // Going up from search returns to the composer with the selection the search
                // fragment reports as its earlier one.
                val recipientListOld = searchFragment.getOldRecipientsSelectedList()

                displayFragment(recipientListOld, ViewPrefs.NOTIFICATON_VIEW.notification_composer)

            } else {
                // Hides the soft keyboard, then leaves through onBackPressed, which may ask about
                // the draft.
                Utils.hideKeyboard(this)

                onBackPressed()

            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first press is handled, so auto-repeat events from a held key do not swap
        // fragments again. Returning true consumes the key so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            if (type == ViewPrefs.NOTIFICATON_VIEW.recipient_search_notification) {
                val searchFragment = supportFragmentManager.findFragmentByTag("RecipientSearchNotificationFragment")
                        as NotifRecipientSearchFragment

                val recipientListOld = searchFragment.getOldRecipientsSelectedList()

                displayFragment(recipientListOld, ViewPrefs.NOTIFICATON_VIEW.notification_composer)

            } else {
                onBackPressed()

            }

            return true
        }

        return super.onKeyDown(keyCode, event)

    }

    override fun onBackPressed() {
        //if we're in the notification composer, we have to check if the user wants to delete the draft
        if (presenter.getFragmentType() == ViewPrefs.NOTIFICATON_VIEW.notification_composer) {
            // If no fragment has the tag, the fallback is the class's companion object, which
            // fails the is-check below, so back proceeds normally.
            val composerFragment: Any = supportFragmentManager.findFragmentByTag("NotificationComposerFragment")
                    ?: NotificationsComposerFragment

            if (composerFragment is NotificationsComposerFragment
                    && composerFragment.didUserTypeTextOrAddRecipients()) {
                showDeleteDraftDialog()
            } else {
                super.onBackPressed()
            }
        } else {

            super.onBackPressed()
        }
    }


    private fun showDeleteDraftDialog() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_draft_alert_dialog_title))
                .setMessage(getString(R.string.delete_draft_alert_dialog_message_content))
                .setPositiveButton(getString(R.string.delete)) { deleteDraftDialog, _ ->
                    super.onBackPressed()
                    deleteDraftDialog.dismiss()
                }
                .setNegativeButton(R.string.no) { editDraftDialog, _ ->
                    editDraftDialog.dismiss()
                }
                .create()
                .show()
    }
}
