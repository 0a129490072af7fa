/*
 * Checks three views on their own inside a bare AppCompatActivity, under Robolectric with the
 * plain Application. It covers NotificationsAdapter's row labels and tap routing,
 * NotificationTypeChoiceFragment's school row and callbacks, and ChannelsAdapter's date column.
 * Each test builds its view from hand-made models with a listener that records calls, sets it on
 * the screen, and idles the main looper so rows exist before asserting. Tests that read UserPrefs
 * call Kotpref.init on the test Application first.
 */
package com.torvetro.messenger.notifications

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chibatching.kotpref.Kotpref
import com.google.gson.Gson
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.channels.ChannelsAdapter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationTypeChoiceFragment
import com.torvetro.messenger.ui.main.notifications.NotificationsAdapter
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifStudentGuardianModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/**
 * The rows of the sent-notifications and conversations lists and the notification type sheet, on
 * their own (no store, no server): they run on any machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationRowsRulesTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly set-up
     * activity.
     */
    private val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Runs everything queued on the main looper now: layout passes, fragment transactions and work
     * posted by clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The arguments follow NotificationModel's constructor positionally. Only the id, type,
     * space-separated ids, label, pending, unsent and recipients JSON vary. The message is
     * "Message <id>" and the date is id seconds after the epoch.
     */
    private fun notification(id: Long, type: String, ids: String, label: String, pending: Boolean = false,
                             unsent: Boolean = false, recipients: String? = null) =
        NotificationModel(id, type, "25", "25Q425", "102", "Message $id", false, Date(id * 1000), null, null,
            label, ids, pending, recipients, unsent)

    @Test
    fun deliveredRowsOpenDetailsUnsentRowsAreSentAgainPendingRowsWait() {
        val taps = mutableListOf<String>()
        // This is the student serialized into the unsent row's recipients JSON, with one guardian,
        // Carl.
        val lucia = NotifRecipientModel("S1002", "Lucia", "Diaz", "25Q425", "25", true,
            arrayListOf(NotifStudentGuardianModel("Diaz", "Carl", "S1002")))
        // Four rows cover four cases: a grouped classroom send of three ids, a single school send,
        // a pending send, and an unsent send that carries recipients.
        val rows = mutableListOf(
            notification(7, "classroomNotification", "7 8 9", "Algebra 1"),
            notification(6, "schoolNotification", "6", "Bayside High School"),
            notification(5, "studentGuardianNotification", "", "Guardians of Lucia Diaz", pending = true),
            notification(4, "studentGuardianNotification", "", "Guardians of Lucia Diaz", unsent = true,
                recipients = Gson().toJson(listOf(lucia))))
        val list = RecyclerView(screen)
        list.layoutManager = LinearLayoutManager(screen)
        // Each tap is recorded as one string, so the routing of all four rows is asserted as a
        // single list.
        list.adapter = NotificationsAdapter(rows, object : NotificationsAdapter.NotificationClickListener {
            override fun clickNotification(notificationIds: String, notificationType: String, message: String?) {
                taps += "details $notificationIds $notificationType $message"
            }

            override fun clickUnsentNotification(recipientsSelected: ArrayList<NotifRecipientModel>,
                                                 classroomsSelected: ArrayList<NotifClassroomModel>,
                                                 notificationType: String, message: String?, notificationModel: NotificationModel) {
                // The expected string shows that the recipients came back from JSON with S1002 and
                // its guardian Carl.
                taps += "resend ${recipientsSelected.map { "${it.studentId} ${it.guardians!!.map { g -> g.firstName }}" }} " +
                        "${classroomsSelected.size} $notificationType $message ${notificationModel.notificationId}"
            }
        })
        screen.setContentView(list)
        idle()
        // findViewHolderForAdapterPosition only returns laid-out rows, which needs setContentView
        // and idle first.
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView }
        val text = { i: Int, id: Int -> row(i).findViewById<TextView>(id).text.toString() }

        // Grouped sends show their count, single ones their recipients
        assertEquals(screen.getString(R.string.group_notification_label, "3"), text(0, R.id.title_txt))
        assertEquals("Bayside High School", text(1, R.id.title_txt))
        // A pending row shows the sending text in its status view instead of a label check.
        assertEquals(screen.getString(R.string.notification_sending_text), text(2, R.id.unsent_status))
        assertEquals(screen.getString(R.string.notif_unsent_notification_warning), text(3, R.id.unsent_status))

        (0..3).forEach { row(it).performClick() }
        // Row 2 adds no entry, so a tap on a pending row does nothing. The resend entry shows 0
        // classrooms and model id 4.
        assertEquals(listOf(
            "details 7 8 9 classroomNotification Message 7",
            "details 6 schoolNotification Message 6",
            "resend [S1002 [Carl]] 0 studentGuardianNotification Message 4 4"), taps)
        // The unsent row turns to "sending" at once
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.unsent_loading).visibility)
    }

    @Test
    fun typeSheetOffersTheSchoolToAdminsOnlyAndReportsEachChoice() {
        Kotpref.init(RuntimeEnvironment.getApplication())
        val chosen = mutableListOf<String>()
        // The user type and admin flag are set before the sheet is shown, so the view it inflates
        // reflects them.
        fun sheet(type: UserPrefs.UserType, alsoAdmin: Boolean): NotificationTypeChoiceFragment {
            UserPrefs.userType = type
            UserPrefs.alsoAdmin = alsoAdmin
            val sheet = NotificationTypeChoiceFragment()
            sheet.setClickListener(object : NotificationTypeChoiceFragment.NotificationBottomSheetClickHandler {
                override fun onNotificationActionClick(notificationAction: String) {
                    chosen += notificationAction
                }
            })
            sheet.show(screen.supportFragmentManager, "NotificationTypeChoiceFragment")
            idle()
            return sheet
        }
        val schoolRow = { s: NotificationTypeChoiceFragment ->
            s.requireView().findViewById<View>(R.id.notification_bottom_notify_schools).visibility }

        // A superadmin, an admin and a teacher who is also an admin see the school row. Only a
        // plain teacher does not.
        val shown = listOf(UserPrefs.UserType.SUPERADMIN to false, UserPrefs.UserType.ADMIN to false,
            UserPrefs.UserType.TEACHER to true, UserPrefs.UserType.TEACHER to false)
            .map { (type, admin) -> sheet(type, admin).let { s -> schoolRow(s).also { s.dismiss(); idle() } } }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), shown)

        for (row in listOf(R.id.notification_bottom_notify_schools, R.id.notification_bottom_notify_classrooms,
                R.id.notification_bottom_notify_guardians)) {
            // A fresh sheet is needed for each row, because a click dismisses the sheet, as the
            // isAdded check confirms.
            val open = sheet(UserPrefs.UserType.ADMIN, false)
            open.requireView().findViewById<View>(row).performClick()
            idle()
            assertFalse(open.isAdded)
        }
        // The callback passed one action string per click, in click order.
        assertEquals(listOf("school_notification", "classroom_notification", "guardian_notification"), chosen)
    }

    @Test
    fun conversationRowsWithNewMessagesShowTheirDateAndNoneWithout() {
        Kotpref.init(RuntimeEnvironment.getApplication())
        val list = RecyclerView(screen)
        list.layoutManager = LinearLayoutManager(screen)
        // Noon UTC, the same day wherever the test runs
        list.adapter = ChannelsAdapter(listOf(
            ChannelModel(lastMessageTimestamp = Date(40 * 86400000L + 43200000L), lastMessageContent = "Hi", hasNewMessages = true),
            ChannelModel(lastMessageContent = "Hello", hasNewMessages = true)),
            object : ChannelsAdapter.ChannelClickListener {
                override fun clickChannel(channelID: Long, channelHasUnreadMessages: Boolean) {}
            })
        screen.setContentView(list)
        idle()
        // The first timestamp is 40 days of 86400000 ms plus 43200000 ms, which is noon UTC. Any
        // zone within twelve hours of UTC gives the same local day. The second row has new
        // messages but no timestamp, and shows an empty date.
        assertEquals(listOf("Feb 10", ""), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.date_txt).text.toString() })
    }
}
