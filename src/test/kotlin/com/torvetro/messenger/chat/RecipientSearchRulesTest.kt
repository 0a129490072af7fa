/*
 * Drives the recipient search of ChatActivity under Robolectric, signed in on a StubServer, with
 * Koin given the app's network, chat and util modules plus a BoxStore bean. openSearch fills in
 * the preferences the activity reads while it starts, then builds the activity, and only then
 * looks the fragment up by its tag. Each test types into the fragment, drains the main looper, and
 * checks the adapter's rows, the static selection list or the snackbar texts. The selection list
 * lives on RecipientSearchFragment's companion and so outlives one activity, which is why close
 * clears it along with Koin, the socket flag and the server.
 */
package com.torvetro.messenger.chat

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.signedInServer
import com.torvetro.messenger.unopenedBoxStore
import com.torvetro.messenger.di.chatModule
import com.torvetro.messenger.di.networkModule
import com.torvetro.messenger.di.utilModule
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.stubserver.StubServer
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchFragment
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.Utils
import io.objectbox.BoxStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import java.time.Duration

/**
 * The new-conversation screen (ChatActivity without a channel, in recipient search) with the app's
 * own Koin modules and its own stand-in server, signed in as maria.ortiz (staff): it searches from
 * three letters on, over staff and guardians, and an SMS contact is only ever messaged alone. Runs
 * without ObjectBox: nothing here opens the store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecipientSearchRulesTest {

    /**
     * Started fresh for each test and stopped in close; the SMS test reads its state under the
     * state's own lock.
     */
    private lateinit var server: StubServer
    private lateinit var chat: ChatActivity
    private lateinit var fragment: RecipientSearchFragment

    @Before
    fun openSearch() {
        // The session is created before Koin starts or the activity is built, so both find the
        // user already signed in.
        server = signedInServer(RuntimeEnvironment.getApplication(), "maria.ortiz", "t7token")
        // User id, staff type and the last chat view are read as the activity starts; the
        // recipient-search view is what makes it show RecipientSearchFragment instead of a
        // channel.
        UserPrefs.userId = 102
        UserPrefs.userType = UserPrefs.UserType.TEACHER
        ViewPrefs.lastChatView = ViewPrefs.CHAT_VIEW.recipient_search
        // No socket: ChatActivity opens one only while none is connected
        Utils.areSocketsConnected = true
        // Koin needs a BoxStore bean to inject, so this store is added as a fourth module beside
        // the app's three.
        val store = unopenedBoxStore()
        StandAloneContext.startKoin(listOf(networkModule, chatModule, utilModule, applicationContext { bean<BoxStore> { store } }))
        // setup() runs create, start and resume; the idle after it runs the posted fragment
        // transaction so the tag lookup can find the fragment.
        chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        idle()
        // The cast fails right here if no fragment was added under this tag.
        fragment = chat.supportFragmentManager.findFragmentByTag("RecipientSearchFragment") as RecipientSearchFragment
    }

    @After
    fun close() {
        // Each static value set in openSearch is undone, because the next test in the same process
        // would otherwise start with it.
        Utils.areSocketsConnected = false
        // Without this, picks from one test would still be selected in the next.
        RecipientSearchFragment.recipientsSelected.clear()
        // Koin must be closed before the next openSearch calls startKoin again.
        StandAloneContext.closeKoin()
        server.stop()
    }

    /**
     * Runs every task due now on the paused main looper; the clock does not move.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * requireView throws if the fragment no longer has a view.
     */
    private fun list(id: Int) = fragment.requireView().findViewById<RecyclerView>(id)

    /**
     * Each pick as "first last", in the order it was picked.
     */
    private fun chosen() = RecipientSearchFragment.recipientsSelected.map { "${it.firstName} ${it.lastName}" }

    private fun snackbars(): List<String> {
        // Moves the looper clock on one second so delayed snackbar work has run before the view
        // tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Collects every snackbar text still under the window, so one call can check several
        // snackbars.
        return views(chat.window.decorView).filter { it.id == R.id.snackbar_text }.map { (it as TextView).text.toString() }
    }

    @Test
    fun searchStartsAtThreeLettersAndMergesStaffAndGuardians() {
        // Two letters: even after half a second and a drained looper the adapter must have no
        // rows.
        fragment.search("Ca")
        Thread.sleep(500)
        idle()
        assertEquals(0, fragment.results().itemCount)

        fragment.search("zzz")
        // A query that matches nobody leaves the list empty and shows the no-data text.
        assertEquals(0, fragment.results().itemCount)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.no_data_found_text).visibility)

        fragment.search("Lee")
        // A row is either a section header or a recipient, so the name is taken from
        // recipient_name and otherwise from the header's title.
        val shown = rows(list(R.id.recyclerRecipients)).map {
            (it.findViewById<TextView>(R.id.recipient_name) ?: it.findViewById(R.id.title)).text.toString()
        }
        // One guardian header and its single match, with no staff header, since no staff member
        // matches this query.
        assertEquals(listOf(chat.getString(R.string.guardians_title), "Ana Lee"), shown)
        // Once there are results, the no-data text is hidden again.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.no_data_found_text).visibility)
    }

    @Test
    fun aNewSearchShowsOnlyItsOwnResults() {
        // The second search starts before the first one's answers are in
        fragment.presenter.search("Lee")
        // Sent right after the first search with no looper turn in between, so both answers can
        // still be on their way.
        fragment.presenter.search("David")
        // Entries with an empty last name are dropped, so only named recipients are compared.
        val shown = { fragment.results().recipientsFiltered.filter { it.lastName.isNotEmpty() }.map { "${it.firstName} ${it.lastName}" } }
        val end = System.currentTimeMillis() + 10000
        // Polls for up to ten seconds, sleeping 50 ms and draining the looper each turn, until the
        // second query's match shows.
        while ("David Kim" !in shown() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        // Another half second gives a late answer to the first query time to arrive and show up in
        // the check below.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("David Kim"), shown())
    }

    @Test
    fun aSecondTapOnAPickedRowDoesNotPickItTwice() {
        fragment.search("David")
        // The index comes from the filtered list, so any header rows before the match are counted
        // in it.
        val position = fragment.results().recipientsFiltered.indexOfFirst { it.lastName == "Kim" }
        // The row is bound by hand through the adapter, and both clicks go to that same bound
        // view.
        val david = row(list(R.id.recyclerRecipients), position).findViewById<View>(R.id.recipient_item_layout)
        david.performClick()
        david.performClick()
        idle()
        // After two clicks on one row, the selection holds that recipient once.
        assertEquals(listOf("David Kim"), chosen())
    }

    @Test
    fun smsContactIsOnlyMessagedAlone() {
        fragment.search("Carl")
        fragment.pick("Carl Diaz")
        // An SMS contact picked first is held alone.
        assertEquals(listOf("Carl Diaz"), chosen())
        fragment.search("David")
        fragment.pick("David Kim")
        assertTrue(snackbars().contains(chat.getString(R.string.no_group_contact_chat)))
        // A second recipient is refused with a snackbar, and the selection is left unchanged.
        assertEquals(listOf("Carl Diaz"), chosen())

        // Tapping a chip takes the recipient off
        row(list(R.id.recyclerSelectedRecipients), 0).findViewById<View>(R.id.selected_recipient_layout).performClick()
        // The other order: a staff recipient first.
        fragment.pick("David Kim")
        fragment.search("Carl")
        fragment.pick("Carl Diaz")
        // Adding the SMS contact to it is refused with its own, different message.
        assertTrue(snackbars().contains(chat.getString(R.string.cannot_add_contact_to_group)))
        assertEquals(listOf("David Kim"), chosen())

        row(list(R.id.recyclerSelectedRecipients), 0).findViewById<View>(R.id.selected_recipient_layout).performClick()
        // On its own, the SMS contact is accepted, and Done creates the conversation.
        fragment.pick("Carl Diaz")
        shadowOf(chat).clickMenuItem(R.id.recipient_selection_done)
        var next: android.content.Intent? = null
        val end = System.currentTimeMillis() + 10000
        // The channel is created through the server first, so the next started activity is polled
        // for up to ten seconds.
        while (next == null && System.currentTimeMillis() < end) { Thread.sleep(50); idle(); next = shadowOf(chat).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name, next!!.component!!.className)
        // The newest channel in the server state is the one just created; the server thread writes
        // that list, hence the lock.
        val created = synchronized(server.state) { server.state.channels.last() }
        // The contact is stored as guardian 8 on the server, while the intent's users list carries
        // it with the negative id -8.
        assertEquals(listOf(8L), created.guardians)
        assertEquals(created.id, next.getLongExtra("channelId", 0))
        assertEquals("direct", next.getStringExtra("type"))
        val contact = next.getParcelableArrayListExtra<ChannelUserModel>("users")!!.single { it.isContact }
        assertEquals(-8L, contact.id)
        // The new chat clears the task, so Back does not lead to the search again.
        assertTrue(next.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
