/*
 * Checks the general search screen and the notification details screen against a StubServer that
 * signIn creates for each test, with Koin started from the app's modules plus a store bean. Each
 * test builds real activities through Robolectric, types into the search field or passes intent
 * extras, and then pumps the main looper until the screen reaches the state under test, because
 * answers arrive from another thread. Some tests first add notifications or students to
 * server.state while holding its lock, so the screen can ask for them. A few tests start Koin with
 * their own module list, for example to plug in a scripted presenter. close shuts Koin and the
 * server after every test.
 */
package com.torvetro.messenger.notifications

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.signedInServer
import com.torvetro.messenger.unopenedBoxStore
import com.torvetro.messenger.di.generalSearchModule
import com.torvetro.messenger.di.networkModule
import com.torvetro.messenger.di.notificationDetailsModule
import com.torvetro.messenger.di.notificationModule
import com.torvetro.messenger.di.utilModule
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.stubserver.Notification
import com.torvetro.messenger.stubserver.Student
import com.torvetro.messenger.stubserver.StubServer
import com.torvetro.messenger.stubserver.now
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationsAdapter
import com.torvetro.messenger.ui.main.notifications.NotificationsPresenter
import com.torvetro.messenger.ui.main.search.GeneralSearchActivity
import com.torvetro.messenger.ui.main.search.GeneralSearchContract
import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsActivity
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module.applicationContext
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/**
 * General search and the notification details screen with the app's own Koin modules and their
 * own stand-in server, signed in as maria.ortiz (school admin of 25Q425). Neither opens the store,
 * so they run on any machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchAndDetailsRulesTest {

    /**
     * Assigned in signIn for each test and stopped in close; tests reach its state to add records
     * or to expire sessions.
     */
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        // The server is kept so that close can stop it and tests can change its state.
        server = signedInServer(RuntimeEnvironment.getApplication(), "maria.ortiz", "t8token")
        // The user id matches the authorId of the notifications that tests add, and the school
        // name is what rows and recipient lists are expected to show as the school label.
        UserPrefs.userId = 102
        UserPrefs.currentSchoolName = "Bayside High School"
        // The store is built once here and handed to Koin through a bean that returns this
        // instance.
        val store = unopenedBoxStore()
        StandAloneContext.startKoin(listOf(networkModule, generalSearchModule, notificationDetailsModule, utilModule,
            applicationContext { bean { store } }))
    }

    @After
    fun close() {
        // Koin is closed before the server stops, so the next test's startKoin begins with no
        // context left over from this one.
        StandAloneContext.closeKoin()
        server.stop()
    }

    /**
     * Alternates a main-looper pump with a 50 ms sleep so that background threads can deliver
     * answers, and returns as soon as done() holds; the limit is 10 seconds of wall time, about
     * 200 rounds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The condition is checked before the deadline, so a state reached on the last pump
            // still passes; after the deadline check throws IllegalStateException with "timed
            // out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** The text of view [id] in each row of [list], as its adapter binds them. */
    private fun texts(list: RecyclerView, id: Int): List<String> {
        val adapter = list.adapter!!
        // Binds a new view holder for each position instead of reading laid-out children, so this
        // works on a list that was never measured; mapNotNull drops rows whose layout lacks view
        // id.
        return (0 until adapter.itemCount).mapNotNull {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(id)?.text?.toString()?.trim()
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the search field and its
     * listeners exist when this returns.
     */
    private fun search(mode: String) = Robolectric.buildActivity(GeneralSearchActivity::class.java,
        Intent().putExtra(GeneralSearchActivity.SEARCH_MODE, mode)).setup().get()

    /**
     * Lists which of the five state views are visible, in this fixed order; tests compare the
     * result to a one-element list, so exactly one state may show at a time.
     */
    private fun shown(screen: Activity) = listOf(R.id.start_searching_text, R.id.search_loading_spinner,
        R.id.search_recycler, R.id.search_no_data_found, R.id.search_no_network_message)
        .filter { screen.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun searchWaitsForThreeLettersThenShowsResultsNothingFoundOrNoNetwork() {
        val screen = search("notifications")
        val field = screen.findViewById<EditText>(R.id.search_edittext)
        val list = screen.findViewById<RecyclerView>(R.id.search_recycler)
        assertEquals(listOf(R.id.start_searching_text), shown(screen))
        assertEquals(screen.getString(R.string.search_text_notifications),
            screen.findViewById<TextView>(R.id.start_searching_text).text.toString())

        // With two letters the screen only moves from the start text to the spinner; no result,
        // empty or error state follows from it.
        field.setText("ea")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(R.id.search_loading_spinner), shown(screen))

        field.setText("EARLY")
        idleUntil { shown(screen) == listOf(R.id.search_recycler) }
        // The adapter holds the models themselves, so ids and labels can be checked without
        // binding rows.
        val found = (list.adapter as NotificationsAdapter).notifications
        assertEquals(listOf(3001L), found.map { it.notificationId })
        // A school notification's recipient label is the school name set in UserPrefs in signIn.
        assertEquals("Bayside High School", found[0].recipientLabel)

        field.setText("zzzz")
        idleUntil { shown(screen) == listOf(R.id.search_no_data_found) }
        // Clearing the field returns to the start text at once, with no looper pump in between.
        field.setText("")
        assertEquals(listOf(R.id.start_searching_text), shown(screen))

        // Once the server no longer accepts the session, the screen shows its no-network message
        // for the failed search.
        server.state.expireSessions()
        field.setText("early")
        idleUntil { shown(screen) == listOf(R.id.search_no_network_message) }
    }

    @Test
    fun searchFindsAnnouncementsWithAuthorsAndOpensConversations() {
        val announcements = search("announcements")
        announcements.findViewById<EditText>(R.id.search_edittext).setText("concert")
        val found = announcements.findViewById<RecyclerView>(R.id.search_recycler)
        // The adapter is only set once results arrive, so a non-null adapter marks the end of the
        // search.
        idleUntil { found.adapter != null }
        // Announcement rows carry the author's name in the title view and the message in the body
        // view.
        assertEquals(listOf("Maria Ortiz"), texts(found, R.id.title_txt))
        assertEquals(listOf("Spring concert on May 20 at 6pm."), texts(found, R.id.body_txt))

        val channels = search("channels")
        channels.findViewById<EditText>(R.id.search_edittext).setText("David")
        val list = channels.findViewById<RecyclerView>(R.id.search_recycler)
        idleUntil { list.adapter != null }
        assertEquals(listOf("David Kim"), texts(list, R.id.recipient_txt))
        // The row is bound outside any layout and clicked directly, so its click listener runs
        // without the list being drawn.
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(0))
        list.adapter!!.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        // nextStartedActivity takes the intent the channel row started; the conversation is
        // identified by the channelId extra.
        val chat = shadowOf(channels).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(14L, chat.getLongExtra("channelId", 0))
    }

    @Test
    fun detailsListTheRecipientsOfEachNotificationInTurn() {
        // Records are added under server.state's lock, as in every test here that changes the
        // server's lists.
        synchronized(server.state) {
            server.state.notifications.add(Notification().apply {
                // The type, school and author match the signed-in user, and studentId links the
                // notification to a student whose guardian becomes its recipient.
                id = 9001; type = "studentGuardianNotification"; schoolId = "25Q425"; authorId = 102
                message = "Ben forgot his lunch."; studentId = "S1001"; createdAt = now()
            })
        }
        // Opens the details screen for space-separated ids and checks that the label counts them:
        // "3003 9001" splits into 2 ids, so the label is formatted with 2.
        fun details(ids: String, type: String): RecyclerView {
            val screen = Robolectric.buildActivity(NotificationDetailsActivity::class.java, Intent()
                .putExtra("notificationIds", ids).putExtra("notificationType", type).putExtra("message", "Hello")).setup().get()
            assertEquals(screen.getString(R.string.notification_details_recipients_label, ids.split(" ").size),
                screen.findViewById<TextView>(R.id.recipients_label).text.toString())
            return screen.findViewById(R.id.recyclerRecipients)
        }

        val guardians = details("3003 9001", "studentGuardianNotification")
        idleUntil { guardians.adapter != null }
        // One recipient row per id, in the order the ids were given: 3003 gives the first name,
        // 9001 the second.
        assertEquals(listOf("Lucia Diaz", "Ben Lee"), texts(guardians, R.id.recipient_name))

        val classroom = details("3002", "classroomNotification")
        val school = details("3001", "schoolNotification")
        // Both screens are built before waiting, so their requests run at the same time and one
        // wait covers both.
        idleUntil { classroom.adapter != null && school.adapter != null }
        // A classroom notification lists the classroom's name followed by its code in parentheses,
        // and a school notification lists the school name.
        assertEquals(listOf("Algebra 1 (25Q425-ALG1)"), texts(classroom, R.id.recipient_name))
        assertEquals(listOf("Bayside High School"), texts(school, R.id.recipient_name))

        // One failed request stops the chain: no recipients are shown
        val failed = details("3003 404", "studentGuardianNotification")
        // There is no state to poll for here, so the test waits a fixed second; a null adapter
        // means the list was never filled, not even with 3003's answer.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(failed.adapter)
    }

    // Search paging

    @Test
    fun notificationSearchKeepsEveryPageLoaded() {
        // A second notification that the query "early" matches, so the search has two results to
        // spread over pages.
        synchronized(server.state) {
            server.state.notifications.add(Notification().apply {
                id = 9002; type = "schoolNotification"; schoolId = "25Q425"; authorId = 102
                message = "Early pickup on Monday."; createdAt = now()
            })
        }
        // With one notification a page, the two results need two pages; the field is static and
        // shared by every test, so finally puts it back to 20.
        NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD = 1
        try {
            val screen = search("notifications")
            screen.findViewById<EditText>(R.id.search_edittext).setText("early")
            val list = screen.findViewById<RecyclerView>(R.id.search_recycler)
            // noMoreDataToLoad turns true only after the screen has asked past the last page, so
            // both pages have been loaded by then.
            idleUntil { (list.adapter as? NotificationsAdapter)?.noMoreDataToLoad == true }
            // The adapter keeps page one's 9002 and adds page two's 3001 after it, instead of
            // replacing the first page.
            assertEquals(listOf(9002L, 3001L), (list.adapter as NotificationsAdapter).notifications.map { it.notificationId })
        } finally {
            NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD = 20
        }
    }

    /**
     * A presenter that answers as the app's does when the server's pages carry no page number:
     * one notification a page, and none after page 2.
     */
    @Test
    fun aNewQueryPagesAsTheFirstDidWhenNoPageNumberIsReported() {
        // Each (query, page) the screen asks for, in order, and the models answered so far across
        // pages.
        val asked = mutableListOf<Pair<String, Int>>()
        val found = mutableListOf<NotificationModel>()
        val presenter = object : GeneralSearchContract.Presenter {
            override var call: IOCall<*>? = null
            override lateinit var view: GeneralSearchContract.View
            override fun searchNotifications(page: Int, query: String) {
                asked += query to page
                // The answer is posted to the main looper, so the screen gets it later rather than
                // inside its own call, as it would from the network.
                Handler(Looper.getMainLooper()).post {
                    // Pages 1 and 2 each add one model whose id is the page number; any later page
                    // ends the search.
                    if (page > 2) view.noMoreDataToLoad() else {
                        found += NotificationModel(page.toLong(), "schoolNotification", "25", "25Q425", "102", query, false,
                            Date(), null, null, "Bayside High School", "$page", false, null, false)
                        // toMutableList passes a new list, so models added later do not change the
                        // one the view already holds.
                        view.updateData(found.toMutableList())
                        view.syncComplete(null)
                    }
                }
            }
            override fun searchChannels(page: Int, query: String) {}
            override fun searchAnnouncements(page: Int, query: String) {}
            override fun resume() {}
            // Emptied when the screen asks, so each query's pages start from no results.
            override fun clearPulledData() = found.clear()
            override fun updateUIOnCallFailure() {}
            override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {}
        }
        // This startKoin call lists the scripted presenter as the bean for
        // GeneralSearchContract.Presenter, next to the modules given here.
        StandAloneContext.startKoin(listOf(networkModule, utilModule, applicationContext { bean { unopenedBoxStore() } },
            applicationContext { bean { presenter as GeneralSearchContract.Presenter } }))
        val field = search("notifications").findViewById<EditText>(R.id.search_edittext)
        field.setText("quiz")
        // A page above 2 is asked for only after pages 1 and 2 have been answered, so "quiz" has
        // finished paging when this returns.
        idleUntil { asked.last().second > 2 }
        field.setText("exam")
        idleUntil { asked.last().let { it.first == "exam" && it.second > 2 } }
        val pages = { query: String -> asked.filter { it.first == query }.map { it.second } }
        // Compares the sequences of pages asked: if "quiz" was asked for pages 1, 2 and 3, "exam"
        // must be asked for 1, 2 and 3 too, not carry on from 4.
        assertEquals(pages("quiz"), pages("exam"))
    }

    // Notification details and the composer's recipient search

    @Test
    fun detailsShowAStudentsWholeName() {
        synchronized(server.state) {
            // A student whose first name has two words; the details row must join the whole first
            // name and the last name.
            server.state.students.add(Student().apply { studentId = "S1003"; firstName = "Mary Ann"; lastName = "Lee"; schoolId = "25Q425" })
            server.state.notifications.add(Notification().apply {
                id = 9002; type = "studentGuardianNotification"; schoolId = "25Q425"; authorId = 102
                message = "Trip forms are due."; studentId = "S1003"; createdAt = now()
            })
        }
        val screen = Robolectric.buildActivity(NotificationDetailsActivity::class.java, Intent().putExtra("notificationIds", "9002")
            .putExtra("notificationType", "studentGuardianNotification").putExtra("message", "Trip forms are due.")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerRecipients)
        idleUntil { list.adapter != null }
        assertEquals(listOf("Mary Ann Lee"), texts(list, R.id.recipient_name))
    }

    @Test
    fun classroomsFoundAfterTheSearchScreenIsGoneAreDropped() {
        // The classroom screen takes its presenter from notificationModule, which the Koin context
        // started in signIn does not list.
        StandAloneContext.startKoin(listOf(networkModule, notificationModule, utilModule, applicationContext { bean { unopenedBoxStore() } }))
        // The preference is set before the activity is built, so it is already in place when the
        // screen starts.
        ViewPrefs.lastNotificationView = ViewPrefs.NOTIFICATON_VIEW.recipient_search_notification
        // The server answers the search only once the screen is gone
        synchronized(server.state) {
            // The whole lifecycle, from setup to destroy, runs while the lock is held, and
            // CLASSROOM_NOTIFICATION selects the classroom flow.
            Robolectric.buildActivity(NotificationsActivity::class.java, Intent().putExtra(NotificationsActivity.NOTIFICATION_ACTION_SELECTED,
                NotificationsActivity.CLASSROOM_NOTIFICATION)).setup().pause().stop().destroy()
        }
        // After the lock is released, the wait and the pump let the late answer reach the
        // destroyed screen; the test has no assertion, so it passes as long as nothing throws.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
