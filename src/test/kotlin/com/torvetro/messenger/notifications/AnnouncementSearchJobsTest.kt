/*
 * Drives Home against the shared stub server, first as a guardian and then as an admin. It checks
 * that announcements load into the notifications tab page by page, newest first, each with its
 * author's name. It checks that a school with no announcements shows the empty message. It checks
 * that the search menu opens GeneralSearchActivity in a mode that depends on the current tab. Each
 * announcement test edits server.state under its lock before logging in and undoes the edit in
 * finally, so later tests in the same JVM see the seeded data again.
 */
package com.torvetro.messenger.notifications

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.stubserver.Announcement
import com.torvetro.messenger.stubserver.iso
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.main.announcements.AnnouncementFragment
import com.torvetro.messenger.ui.main.announcements.AnnouncementPresenter
import com.torvetro.messenger.ui.main.channels.ChannelsAdapter
import com.torvetro.messenger.ui.main.search.GeneralSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** Announcements as ana.lee (guardian at 25Q425) reads them on Home, and the general search from Home. */
class AnnouncementSearchJobsTest : HomeJobs() {

    @Test
    fun announcementsAreSyncedPageByPageNewestFirstWithTheirAuthors() {
        // The rows are added under the server state's lock, the same lock every other access here
        // takes. The built objects are returned so that finally removes exactly these and nothing
        // seeded.
        val added = synchronized(server.state) {
            // Each pair is a text and its age in seconds. An age of 0 makes the first the newest,
            // and 60 puts the second a minute earlier, so both come before the seeded announcement
            // the assertions expect third.
            listOf("Book swap this Friday." to 0L, "Parent night moved to Thursday." to 60L).map { (text, ago) ->
                Announcement().apply {
                    id = server.state.newId(); schoolId = "25Q425"; authorId = 103; type = "school"
                    message = text; createdAt = iso(Instant.now().minusSeconds(ago))
                }
            }.also { server.state.announcements.addAll(it) }
        }
        // With a page of two, three announcements need a second request. The count of 3 below
        // therefore proves paging. The field is static and outlives this test, so finally sets it
        // back to 20.
        AnnouncementPresenter.NUMBER_ANNOUNCEMENTS_TO_LOAD = 2
        try {
            val tab = notificationsTab(home("ana.lee", "parent-pass"))
            assertEquals(AnnouncementFragment::class.java, tab.javaClass)
            val list = tab.list()
            // Two a page: the third comes with the next page
            idleUntil { list.adapter?.itemCount == 3 }
            // Order is newest first across both pages: the two new rows by age, then the older
            // seeded one.
            assertEquals(listOf("Book swap this Friday.", "Parent night moved to Thursday.", "Spring concert on May 20 at 6pm."),
                texts(list, R.id.body_txt))
            // Both added rows carry authorId 103 and show as David Kim, while the seeded third row
            // resolves to a different author.
            assertEquals(listOf("David Kim", "David Kim", "Maria Ortiz"), texts(list, R.id.title_txt))
        } finally {
            AnnouncementPresenter.NUMBER_ANNOUNCEMENTS_TO_LOAD = 20
            // removeAll matches the kept objects, leaving the seeded announcements untouched.
            synchronized(server.state) { server.state.announcements.removeAll(added) }
        }
    }

    @Test
    fun noAnnouncementsShowsItsMessage() {
        // Takes every announcement of school 25Q425 out of the state and keeps them, so the
        // guardian's school has none during the test and all return in finally.
        val school = synchronized(server.state) {
            server.state.announcements.filter { it.schoolId == "25Q425" }.also { server.state.announcements.removeAll(it) }
        }
        try {
            val tab = notificationsTab(home("ana.lee", "parent-pass"))
            val message = tab.requireView().findViewById<TextView>(R.id.no_notifications_message)
            // The list loads asynchronously, so the test waits for the message to become visible
            // instead of checking right after the tab opens.
            idleUntil { message.visibility == View.VISIBLE }
            assertEquals(tab.getString(R.string.no_announcements_message), message.text.toString())
        } finally {
            synchronized(server.state) { server.state.announcements.addAll(school) }
        }
    }

    @Test
    fun searchOpensFromHomeInTheTabsModeAndOpensAConversationFound() {
        val home = home("maria.ortiz", "admin-pass")
        shadowOf(home).clickMenuItem(R.id.home_search)
        val search = follow(home, GeneralSearchActivity::class.java)
        // With Home's default tab current, the search item passes the "channels" mode.
        assertEquals("channels", search.intent.getStringExtra(GeneralSearchActivity.SEARCH_MODE))

        search.findViewById<EditText>(R.id.search_edittext).setText("Dav")
        // This is checked before any idling, while the query typed above is still in flight.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_loading_spinner).visibility)
        val found = search.findViewById<RecyclerView>(R.id.search_recycler)
        idleUntil { found.visibility == View.VISIBLE }
        // The row is located by channel id 14 rather than by position, so the assertion does not
        // depend on result order.
        val conversation = (found.adapter as ChannelsAdapter).channels.indexOfFirst { it.id == 14L }
        assertEquals("David Kim", texts(found, R.id.recipient_txt)[conversation])
        row(found, conversation).performClick()
        val chat = shadowOf(search).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // getLongExtra defaults to 0 here, so a missing channelId extra would fail this check
        // instead of passing by accident.
        assertEquals(14L, chat.getLongExtra("channelId", 0))

        search.onBackPressed()
        back(search, home)
        // Returning to Home and switching to the notifications tab changes the mode the same menu
        // item passes.
        notificationsTab(home)
        shadowOf(home).clickMenuItem(R.id.home_search)
        assertEquals("notifications", follow(home, GeneralSearchActivity::class.java).intent.getStringExtra(GeneralSearchActivity.SEARCH_MODE))
    }
}
