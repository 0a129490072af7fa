/*
 * Exercises maria.ortiz's notification flows on Home against the stub server. It covers paging of
 * the sent list, its empty state, the type sheet, composing classroom, school and guardian
 * notifications, reopening recipient search, and resending after a failed post. Tests that change
 * shared server state or the presenter's static page size do so before logging in and restore it
 * in finally. A send is confirmed by polling the Home list until the row carries the message
 * without its pending flag, because the composer finishes before the post completes.
 */
package com.torvetro.messenger.notifications

import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.stubserver.Notification
import com.torvetro.messenger.stubserver.now
import com.torvetro.messenger.ui.main.notifications.NotificationsPresenter
import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsActivity
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * School notifications as maria.ortiz (teacher and school admin of 25Q425) uses them from Home:
 * the sent list, its details, the type sheet, composing and sending.
 */
class NotificationJobsTest : HomeJobs() {

    @Test
    fun sentListIsSyncedPageByPageNewestFirstAndOpensDetails() {
        // Adds a guardian notification by author 102 created now, making it that author's newest.
        // The object is kept so finally removes just this one.
        val added = synchronized(server.state) {
            Notification().apply {
                id = server.state.newId(); type = "studentGuardianNotification"; schoolId = "25Q425"; authorId = 102
                message = "Lucia missed the bus."; studentId = "S1002"; createdAt = now()
                server.state.notifications.add(this)
            }
        }
        // The expected order is computed from server state, not hard-coded: all of author 102's
        // notifications in 25Q425, newest first. Only the first two ids are compared below.
        val newest = synchronized(server.state) {
            server.state.notifications.filter { it.authorId == 102L && it.schoolId == "25Q425" }.sortedByDescending { it.createdAt }.map { it.id }
        }
        // A page size of one makes the second row arrive only through a next-page request. The
        // static is reset to 20 in finally.
        NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD = 1
        try {
            val home = home("maria.ortiz", "admin-pass")
            val list = notificationsTab(home).list()
            // One a page: the second row comes with the next page
            idleUntil { sent(list).map { it.notificationId }.take(2) == newest.take(2) }
            // Row 0 is the notification just added, so details receive its id alone as the
            // notificationIds string.
            row(list, 0).performClick()
            val details = follow(home, NotificationDetailsActivity::class.java)
            assertEquals("${added.id}", details.intent.getStringExtra("notificationIds"))
            assertEquals("Lucia missed the bus.", details.findViewById<TextView>(R.id.message_content).text.toString())
            val recipients = details.findViewById<RecyclerView>(R.id.recyclerRecipients)
            idleUntil { recipients.adapter != null }
            // The recipient list's adapter is set asynchronously. Its single row is the student
            // S1002 of the added notification.
            assertEquals(listOf("Lucia Diaz"), texts(recipients, R.id.recipient_name))
        } finally {
            NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD = 20
            synchronized(server.state) { server.state.notifications.remove(added) }
        }
    }

    @Test
    fun emptySentListShowsItsMessage() {
        val mine = synchronized(server.state) {
            // Removes every notification by author 102, in any school, so the sent list comes back
            // empty. finally puts them all back.
            server.state.notifications.filter { it.authorId == 102L }.also { server.state.notifications.removeAll(it) }
        }
        try {
            val tab = notificationsTab(home("maria.ortiz", "admin-pass"))
            val message = tab.requireView().findViewById<TextView>(R.id.no_notifications_message)
            idleUntil { message.visibility == View.VISIBLE }
            assertEquals(tab.getString(R.string.no_notifications_message), message.text.toString())
        } finally {
            synchronized(server.state) { server.state.notifications.addAll(mine) }
        }
    }

    @Test
    fun homeControlOffersTheTypesAndAClassroomNotificationIsSentIntoTheList() {
        val home = home("maria.ortiz", "admin-pass")
        val list = notificationsTab(home).list()
        home.findViewById<View>(R.id.home_new_button).performClick()
        // The sheet is shown as a tagged fragment, and its view exists only after the main looper
        // runs the transaction.
        idleUntil { home.supportFragmentManager.findFragmentByTag("NotificationTypeChoiceFragment")?.view != null }
        val sheet = home.supportFragmentManager.findFragmentByTag("NotificationTypeChoiceFragment")!!.requireView()
        // maria is an admin, so the school row is visible. NotificationRowsRulesTest covers the
        // users for whom it is hidden.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.notification_bottom_notify_schools).visibility)
        sheet.findViewById<View>(R.id.notification_bottom_notify_classrooms).performClick()
        val composer = follow(home, NotificationsActivity::class.java)
        assertEquals(NotificationsActivity.CLASSROOM_NOTIFICATION,
            composer.intent.getStringExtra(NotificationsActivity.NOTIFICATION_ACTION_SELECTED))

        // The classrooms maria teaches
        searchRecipients(composer)
        // single throws unless exactly one classroom is found, so this also checks that Biology is
        // her only classroom.
        val biology = found(composer).single { it is NotifClassroomModel } as NotifClassroomModel
        assertEquals(listOf(composer.getString(R.string.notification_recipient_classrooms_title), "Biology"),
            found(composer).map { (it as? NotifClassroomModel)?.extTitle ?: it })
        pick(composer, biology)

        // An empty text is refused with a toast and the composer stays open, which the next send
        // relies on.
        send(composer, "")
        assertEquals(composer.getString(R.string.send_notification_empty_error_message), ShadowToast.getTextOfLatestToast())
        send(composer, "Bring lab goggles tomorrow.")
        // A valid send finishes the composer at once, while the post continues, hence the polling
        // below.
        assertTrue(composer.isFinishing)
        back(composer, home)
        // firstOrNull keeps the check false until a row exists. The new notification must be at
        // the top and no longer pending.
        idleUntil { sent(list).firstOrNull()?.let { it.message == "Bring lab goggles tomorrow." && !it.pendingNotification } == true }
        assertEquals("Biology", sent(list)[0].recipientLabel)
        assertEquals(composer.getString(R.string.notification_sent_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun schoolAndGuardianNotificationsAreSentIntoTheList() {
        val home = home("maria.ortiz", "admin-pass")
        val list = notificationsTab(home).list()

        // This calls Home's sheet callback directly, skipping the sheet.
        home.onNotificationActionClick(NotificationsActivity.SCHOOL_NOTIFICATION)
        val school = follow(home, NotificationsActivity::class.java)
        composerText(school)
        // A school notification starts with the whole school as its one selected chip.
        // composerText waits for the layout first.
        assertEquals(listOf("Entire School"), texts(school.findViewById(R.id.recyclerSelectedRecipientsNotification), R.id.selected_recipient_name))
        send(school, "School photos on Monday.")
        back(school, home)
        idleUntil { sent(list).any { it.message == "School photos on Monday." && !it.pendingNotification } }
        // A school send is labelled with the school's name rather than the chip's text.
        assertEquals("Bayside High School", sent(list).first { it.message == "School photos on Monday." }.recipientLabel)

        // Students come with their guardians; typing a name narrows them
        home.onNotificationActionClick(NotificationsActivity.GUARDIAN_NOTIFICATION)
        val guardians = follow(home, NotificationsActivity::class.java)
        val results = searchRecipients(guardians)
        // Both students, in this order, before any query narrows them.
        assertEquals(listOf("Ben Lee", "Lucia Diaz"), found(guardians).filterIsInstance<NotifRecipientModel>().map { "${it.firstName} ${it.lastName}" })
        val chips = guardians.findViewById<RecyclerView>(R.id.recyclerSelectedRecipients)
        // The search field sits in the last row of the selected-recipients list. Submit is false,
        // so this only types the query.
        row(chips, chips.adapter!!.itemCount - 1).findViewById<SearchView>(R.id.recipient_search).setQuery("Luc", false)
        // idleFor moves the main looper's clock forward two seconds, so tasks posted with a delay
        // of up to that run. idle() alone would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil { found(guardians).filterIsInstance<NotifRecipientModel>().map { it.firstName } == listOf("Lucia") }
        val lucia = found(guardians).last()
        // The remaining row names Lucia's guardian, Carl Diaz.
        assertTrue(texts(results, R.id.recipient_type_and_student).last().contains("Carl Diaz"))
        pick(guardians, lucia)
        send(guardians, "Lucia's report card is ready.")
        back(guardians, home)
        idleUntil { sent(list).firstOrNull()?.let { it.message == "Lucia's report card is ready." && !it.pendingNotification } == true }
        // A single student's send is labelled with that student's guardians.
        assertEquals("Guardians of Lucia Diaz", sent(list)[0].recipientLabel)
    }

    @Test
    fun searchOpenedAgainShowsThePickedStudentSelected() {
        val home = home("maria.ortiz", "admin-pass")
        home.onNotificationActionClick(NotificationsActivity.GUARDIAN_NOTIFICATION)
        val composer = follow(home, NotificationsActivity::class.java)
        searchRecipients(composer)
        // The first student in the results, Ben, is picked.
        pick(composer, found(composer).first { it is NotifRecipientModel })
        // With a recipient picked, the search shows no empty list before its first results
        idleUntil { composer.findViewById<View>(R.id.item_hint_recipient_notif) != null }
        composer.findViewById<View>(R.id.item_hint_recipient_notif).performClick()
        // This waits for student rows specifically, since section titles can appear first.
        idleUntil { found(composer).any { it is NotifRecipientModel } }
        // Exactly the picked student comes back marked as selected.
        assertEquals(listOf("Ben"), found(composer).filterIsInstance<NotifRecipientModel>().filter { it.isSelected }.map { it.firstName })
    }

    @Test
    fun failedSendStaysUnsentWithASystemNotificationAndIsSentAgainFromTheList() {
        val home = home("maria.ortiz", "admin-pass")
        val list = notificationsTab(home).list()
        // Saves the current failStatus, then makes only the next POST fail with 500. finally
        // restores both fields so later posts succeed.
        val status = synchronized(server.state) {
            server.state.failStatus.also { server.state.failNextPosts = 1; server.state.failStatus = 500 }
        }
        try {
            home.onNotificationActionClick(NotificationsActivity.SCHOOL_NOTIFICATION)
            val composer = follow(home, NotificationsActivity::class.java)
            send(composer, "Early dismissal at noon.")
            back(composer, home)
            // The failed send stays at the top of the list flagged as unsent instead of
            // disappearing.
            idleUntil { sent(list).firstOrNull()?.let { it.message == "Early dismissal at noon." && it.unsentNotification } == true }
            val app = RuntimeEnvironment.getApplication()
            // The failure is also reported through NotificationManager with the unsent title.
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getCharSequence(EXTRA_TITLE).toString() == app.getString(R.string.notif_unsent_notification_title) })

            // Shown apart, and a tap sends it again
            val unsent = row(list, 0)
            assertEquals(app.getString(R.string.notif_unsent_notification_warning), unsent.findViewById<TextView>(R.id.unsent_status).text.toString())
            // Tapping the unsent row resends it. Success clears both the pending and unsent flags.
            unsent.performClick()
            idleUntil { sent(list).firstOrNull()?.let { it.message == "Early dismissal at noon." && !it.pendingNotification && !it.unsentNotification } == true }
            // There is one copy on the server: the failed post stored nothing and the resend
            // stored one.
            assertEquals(1, synchronized(server.state) { server.state.notifications.count { it.message == "Early dismissal at noon." } })
            assertEquals(app.getString(R.string.notification_sent_toast), ShadowToast.getTextOfLatestToast())
        } finally {
            synchronized(server.state) { server.state.failNextPosts = 0; server.state.failStatus = status }
        }
    }
}
