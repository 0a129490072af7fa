package com.torvetro.messenger.notifications

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.ajalt.reprint.core.Reprint
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationsAdapter
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSearchAdapter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the notification, announcement and search job tests do on Home and the screens it opens. */
abstract class HomeJobs : AppTest() {

    /**
     * Logs [user] in from a device that has only seen the privacy notice (Kotpref keeps values
     * from earlier tests of the JVM), declines push, and gives Home.
     */
    fun home(user: String, password: String): HomeActivity {
        // Kotpref keeps values across tests in the same JVM, so each login starts from cleared
        // user and view preferences.
        UserPrefs.clear()
        ViewPrefs.clear()
        StaticPreferences.hasSeenPrivacyDialog = true
        // Cleared so that a choice stored by an earlier test does not carry over.
        StaticPreferences.useFingerprint = null
        Reprint.setDeviceForTest(false, false)
        val home = logIn(user, password) as HomeActivity
        // The push prompt appears only after the main looper runs. The negative button then
        // declines it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        return home
    }

    /** Opens Home's notifications tab (announcements for guardians) and gives its fragment. */
    fun notificationsTab(home: HomeActivity): Fragment {
        // Selecting the item is what switches the fragment, the same as a tap.
        home.findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.home_nav_notification
        // The tab counts as open only once its fragment has a view.
        idleUntil { home.supportFragmentManager.findFragmentByTag("notification")?.view != null }
        return home.supportFragmentManager.findFragmentByTag("notification")!!
    }

    fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.recycler)

    /**
     * Empty while the list has no adapter, or while its adapter is of another kind.
     */
    fun sent(list: RecyclerView): List<NotificationModel> = (list.adapter as? NotificationsAdapter)?.notifications.orEmpty()

    /** Row [position] of [list] as its adapter binds it. */
    fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Rows without the view, such as section titles, are skipped, so indices can differ from
     * adapter positions.
     */
    fun texts(list: RecyclerView, id: Int): List<String> =
        (0 until list.adapter!!.itemCount).mapNotNull { row(list, it).findViewById<TextView>(id)?.text?.toString()?.trim() }

    fun composerText(composer: NotificationsActivity): EditText {
        // The composer's view may appear after the activity starts, so the test waits for it.
        idleUntil { composer.findViewById<View>(R.id.notifications_composer_edit_text) != null }
        return composer.findViewById(R.id.notifications_composer_edit_text)
    }

    /**
     * Taps the composer's "add recipients" chip and waits for the recipients found, until the list
     * has asked for its next page and learnt there is none (as a user sees the loader go).
     */
    fun searchRecipients(composer: NotificationsActivity): RecyclerView {
        idleUntil { composer.findViewById<View>(R.id.item_hint_recipient_notif) != null }
        composer.findViewById<View>(R.id.item_hint_recipient_notif).performClick()
        idleUntil {
            // More than one row is required because a section title alone is not a result.
            found(composer).size > 1 &&
                (composer.findViewById<RecyclerView>(R.id.recyclerRecipients).adapter as NotifRecipientSearchAdapter).noMoreDataToLoad
        }
        return composer.findViewById(R.id.recyclerRecipients)
    }

    /** The recipient search's rows: section titles and recipients. */
    fun found(composer: NotificationsActivity): List<Any> =
        (composer.findViewById<RecyclerView>(R.id.recyclerRecipients)?.adapter as? NotifRecipientSearchAdapter)?.recipients.orEmpty()

    fun pick(composer: NotificationsActivity, recipient: Any) {
        // [recipient] must be among the rows shown. Otherwise indexOf gives -1.
        row(composer.findViewById(R.id.recyclerRecipients), found(composer).indexOf(recipient)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] and sends; a school notification is confirmed in its dialog. */
    fun send(composer: NotificationsActivity, text: String) {
        composerText(composer).setText(text)
        shadowOf(composer).clickMenuItem(R.id.send_notification)
        // Only a school notification asks for confirmation before it is sent.
        if (composer.intent.getStringExtra(NotificationsActivity.NOTIFICATION_ACTION_SELECTED) == NotificationsActivity.SCHOOL_NOTIFICATION)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
