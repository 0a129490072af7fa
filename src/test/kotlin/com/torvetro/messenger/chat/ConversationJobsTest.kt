package com.torvetro.messenger.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.github.ajalt.reprint.core.Reprint
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stfalcon.chatkit.messages.MessageInput
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.stubserver.Channel
import com.torvetro.messenger.stubserver.Message
import com.torvetro.messenger.stubserver.iso
import com.torvetro.messenger.stubserver.o
import com.torvetro.messenger.ui.app.SettingsFragment
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.chat.messages.MessagesFragment
import com.torvetro.messenger.ui.chat.messages.MessagesPresenter
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchFragment
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.channels.ChannelsAdapter
import com.torvetro.messenger.ui.main.channels.ChannelsFragment
import com.torvetro.messenger.ui.main.notifications.NotificationsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant

/**
 * Home, the conversation list, a conversation, sending, members, a new conversation and messages
 * over the socket, as maria.ortiz (staff of one school, in channel 14 with david.kim) uses them.
 */
class ConversationJobsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val state get() = server.state
    /**
     * Each seeded channel with copies of its messages and read marks, so every test can add
     * channels or messages and still leave the server as it found it.
     */
    private lateinit var kept: List<Triple<Channel, List<Message>, Map<String, Long>>>

    @Before
    fun freshDevice() {
        // toList and toMap copy under the lock, so later changes to a channel's own collections do
        // not reach the snapshot; the Channel objects themselves are kept and refilled in
        // restoreServer.
        kept = synchronized(state) { state.channels.map { Triple(it, it.messages.toList(), it.lastRead.toMap()) } }
        Reprint.setDeviceForTest(false, false)
    }

    @After
    fun restoreServer() {
        // The selection is held statically and outlives the activity, so it is emptied between
        // tests.
        RecipientSearchFragment.recipientsSelected.clear()
        synchronized(state) {
            // Clearing drops the channels a test added; the kept ones go back in their original
            // order.
            state.channels.clear()
            for ((channel, messages, lastRead) in kept) {
                channel.messages = messages.toMutableList()
                channel.lastRead = lastRead.toMutableMap()
                // Throws on a channel with no messages, so every seeded channel must hold at least
                // one.
                channel.updatedAt = messages.last().createdAt
                state.channels.add(channel)
            }
            // Puts back the default so a failure a test armed but never used does not hit the next
            // test.
            state.failNextPosts = 0
        }
    }

    /**
     * Throws if no such channel exists; callers hold the state lock.
     */
    private fun channel(id: Long) = state.channels.first { it.id == id }

    /** [count] messages by [authorId] in channel [id], a second apart, up to now. */
    private fun addMessages(id: Long, count: Int, authorId: Long = 103): List<Message> = synchronized(state) {
        val c = channel(id)
        List(count) { i ->
            Message().apply {
                // index is the size before the add, so it equals the message's position in the
                // channel.
                this.id = state.newId(); index = c.messages.size; this.channelId = c.id; this.authorId = authorId
                // For count 40 the first is 40 s before now and the last 1 s before, so times rise
                // and none is in the future.
                message = "Note $i"; createdAt = iso(Instant.now().minusSeconds(count - i.toLong()))
                c.messages.add(this)
                c.updatedAt = createdAt
            }
        }
    }

    /**
     * Idles until [find] gives a non-null value and returns that value.
     */
    private fun <T> await(seconds: Long = 10, find: () -> T?): T {
        var found: T? = null
        idleUntil(seconds) { found = find(); found != null }
        return found!!
    }

    /** Logs maria in, answers the push question, and gives Home as the system started it. */
    private fun home(push: Boolean = false): ActivityController<HomeActivity> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<EditText>(R.id.username_text).setText("maria.ortiz")
        login.get().findViewById<EditText>(R.id.password_text).setText("admin-pass")
        login.get().findViewById<View>(R.id.login_btn).performClick()
        // Login goes through the server, so it gets a longer wait than the default.
        val next = await(20) { shadowOf(login.get()).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Login is paused and stopped before Home is built, as when the system moves on to the
        // next screen.
        login.pause().stop()
        // Home is built from the intent Login started, so it gets the same extras.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        // Lets Home's startup work run so the push question is on screen before it is answered.
        shadowOf(Looper.getMainLooper()).idle()
        press(ShadowDialog.getLatestDialog() as AlertDialog, if (push) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
        return home
    }

    /** A dialog's button posts its answer to the main looper, where it runs. */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun channelList(home: HomeActivity) =
        (home.supportFragmentManager.findFragmentByTag("channel") as ChannelsFragment).requireView().findViewById<RecyclerView>(R.id.recycler)

    /**
     * Empty until the adapter is set, so callers can poll it before the list loads.
     */
    private fun listed(home: HomeActivity) = (channelList(home).adapter as? ChannelsAdapter)?.channels.orEmpty()

    /** Taps conversation [id] on Home; gives the chat opened over Home, once it has [shown] messages. */
    private fun openChat(home: ActivityController<HomeActivity>, id: Long, shown: Int): ActivityController<ChatActivity> {
        idleUntil { listed(home.get()).any { it.id == id } }
        // The row position is taken from the adapter's order, so rows must be bound in that order.
        row(channelList(home.get()), listed(home.get()).indexOfFirst { it.id == id }).performClick()
        val intent = await { shadowOf(home.get()).nextStartedActivity }
        home.pause().stop()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        // The chat was started over Home, so it is not the root of its task.
        shadowOf(chat.get()).setIsTaskRoot(false)
        // At least [shown], since more may arrive from the server while it loads.
        idleUntil { messages(chat.get()).messages.size >= shown }
        return chat
    }

    private fun messages(chat: ChatActivity) = chat.supportFragmentManager.findFragmentByTag("MessagesFragment") as MessagesFragment

    private fun messageList(chat: ChatActivity) = messages(chat).requireView().findViewById<RecyclerView>(R.id.messagesList)

    private fun bubbles(chat: ChatActivity, text: String) =
        rows(messageList(chat)).filter { it.findViewById<TextView?>(R.id.messageText)?.text?.toString() == text }

    /**
     * Null both when no bubble has the text and when more than one has it; tests that need to rule
     * out duplicates count bubbles instead.
     */
    private fun bubble(chat: ChatActivity, text: String) = bubbles(chat, text).singleOrNull()

    /**
     * False for a null view or one without [id].
     */
    private fun shows(view: View?, id: Int) = view?.findViewById<View>(id)?.visibility == View.VISIBLE

    private fun send(chat: ChatActivity, text: String) {
        val input = messages(chat).requireView().findViewById<MessageInput>(R.id.input)
        input.inputEditText.setText(text)
        input.button.performClick()
    }

    private fun drag(list: RecyclerView, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        // An upward drag starts near the bottom edge and a downward one near the top, so the whole
        // distance stays a drag. For dy -8000 the finger goes from height-10 to height-8010.
        val y = if (dy < 0) list.height - 10f else 10f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Twenty moves 10 ms apart, then the lift at 210 ms.
        for (i in 1..20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + dy, 0))
        // Runs the scroll callbacks, which is where further pages are asked for.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Author 102 is the signed-in account.
     */
    private fun serverHas(text: String) = synchronized(state) { channel(14).messages.any { it.message == text && it.authorId == 102L } }

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * A missing title becomes the text "null", so it does not match a real title.
     */
    private fun Notification.says(title: String) = extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title

    @Test
    fun homeOpensOnItsLastTabRefreshesTheSchoolAndAsksOnceAboutPush() {
        val controller = home(push = false)
        val home = controller.get()
        // Kept to show, at the end, that a second Home asks no new question.
        val asked = ShadowDialog.getLatestDialog()
        assertTrue(UserPrefs.pushAsked)
        assertFalse(UserPrefs.pushEnabled)
        idleUntil { listed(home).isNotEmpty() }

        val tabs = home.findViewById<BottomNavigationView>(R.id.home_navigation)
        tabs.selectedItemId = R.id.home_nav_notification
        val notices = await { home.supportFragmentManager.findFragmentByTag("notification") as? NotificationsFragment }
        idleUntil { notices.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter != null }
        tabs.selectedItemId = R.id.home_nav_settings
        await { home.supportFragmentManager.findFragmentByTag("settings")?.view }
        assertEquals(ViewPrefs.HOME_VIEW.settings, ViewPrefs.lastHomeView)

        // Stale values, so the refresh is seen to replace them.
        UserPrefs.currentTermId = "2023-1"
        UserPrefs.currentSchoolName = "Old name"
        controller.pause().stop()
        // No intent: Home as the launcher starts it, which should reopen on the last tab.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { again.supportFragmentManager.findFragmentByTag("settings") as? SettingsFragment }
        idleUntil { UserPrefs.currentTermId == "2024-2" }
        assertEquals("Bayside High School", UserPrefs.currentSchoolName)
        // The same dialog as before: push was asked once.
        assertSame(asked, ShadowDialog.getLatestDialog())
    }

    @Test
    fun conversationsArePagedNewestFirstWithUnreadOnesMarked() {
        // With this channel out the user has no conversations, so the empty message shows.
        val hidden = synchronized(state) { channel(14).also { state.channels.remove(it) } }
        val empty = home()
        val none = (empty.get().supportFragmentManager.findFragmentByTag("channel") as ChannelsFragment).requireView()
        idleUntil { none.findViewById<View>(R.id.no_conversations_message).visibility == View.VISIBLE }
        empty.pause().stop()

        // 35 more with david: the odd ones have an unread message
        val added = synchronized(state) {
            // The hidden channel returns first and the 35 new ones, a minute apart, are newer than
            // it.
            state.channels.add(hidden)
            List(35) { i ->
                Channel().apply {
                    id = state.newId(); schoolId = "25Q425"; ownerId = 103; users = mutableListOf(102, 103)
                    createdAt = iso(Instant.parse("2025-04-01T00:00:00Z").plusSeconds(60L * i))
                    messages.add(Message().also { m ->
                        m.id = state.newId(); m.channelId = id; m.authorId = 103; m.message = "Note $i"; m.createdAt = createdAt
                    })
                    updatedAt = createdAt
                    // Even ones have their only message read by 102; odd ones stay unread.
                    if (i % 2 == 0) lastRead["102"] = messages[0].id
                    state.channels.add(this)
                }
            }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val list = await { channelList(home.get()).takeIf { listed(home.get()).size == 30 } }
        // Newest first: the first page is i 34 down to 5.
        assertEquals(added.reversed().take(30).map { it.id }, listed(home.get()).map { it.id })
        val rows = rows(list)
        assertEquals("David Kim", rows[0].findViewById<TextView>(R.id.recipient_txt).text.toString())
        assertEquals("Note 34", rows[0].findViewById<TextView>(R.id.title_txt).text.toString())
        // i 34 is read, 33 unread, 32 read, 31 unread.
        assertEquals(listOf(false, true, false, true), rows.take(4).map { it.findViewById<TextView>(R.id.recipient_txt).typeface?.style == Typeface.BOLD })

        drag(list, -8000f)
        // The second page holds the last 5 new ones and channel 14, the least recently updated.
        idleUntil { listed(home.get()).size == 36 }
        assertEquals(14L, listed(home.get()).last().id)
        drag(list, -8000f)
        idleUntil { (list.adapter as ChannelsAdapter).noMoreDataToLoad }
        assertEquals(36, listed(home.get()).size)
        assertEquals(View.GONE, list.rootView.findViewById<View>(R.id.no_conversations_message).visibility)

        row(list, 1).performClick()
        val open = await { shadowOf(home.get()).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        // Row 1 is i 33, an unread one, so the chat is told it has unread messages.
        assertEquals(added[33].id, open.getLongExtra("channelId", 0))
        assertTrue(open.getBooleanExtra("has_unread_messages", false))
    }

    @Test
    fun aConversationIsReadPagedUpwardsAndItsMembersShown() {
        // With the seeded message the channel holds 41.
        val notes = addMessages(14, 40)
        val home = home()
        val chat = openChat(home, 14, 30)
        assertEquals("David Kim", chat.get().supportActionBar!!.title.toString())
        assertEquals("Note 39", row(messageList(chat.get()), 0).findViewById<TextView>(R.id.messageText).text.toString())
        // Read state goes to the server over the socket
        idleUntil { synchronized(state) { channel(14).lastRead["102"] } == notes.last().id }

        // A downward drag loads the older page.
        drag(messageList(chat.get()), 8000f)
        idleUntil { messages(chat.get()).messages.size == 41 }

        shadowOf(chat.get()).clickMenuItem(R.id.info)
        val sheet = await { chat.get().supportFragmentManager.findFragmentByTag("UserList")?.view as? RecyclerView }
        val members = rows(sheet).map {
            it.findViewById<TextView>(R.id.recipient_name).text.toString() to it.findViewById<TextView>(R.id.recipient_type_and_student).text.toString()
        }
        assertEquals(setOf("Maria Ortiz" to chat.get().getString(R.string.channel_recipients_description_schooladmin),
            "David Kim" to chat.get().getString(R.string.channel_recipients_description_teacher)), members.toSet())

        chat.get().onBackPressed()
        assertTrue(chat.get().isFinishing)
        assertEquals(146, shadowOf(chat.get()).resultCode)
        chat.pause().stop()
        // Home comes back and shows the conversation as read.
        home.start().resume()
        idleUntil { listed(home.get()).any { it.id == 14L && !it.hasNewMessages } }
    }

    @Test
    fun aStoredConversationIsPagedUpToItsLastStoredMessage() {
        // The channel then holds 2, both stored when the chat first opens.
        addMessages(14, 1)
        val home = home()
        val first = openChat(home, 14, 2)
        first.get().onBackPressed()
        first.pause().stop()
        val notes = addMessages(14, 45)
        home.start().resume()
        // 45 new ones: page 0 holds 30, so page 1 is pulled without scrolling, up to the stored one
        val chat = openChat(home, 14, 47)
        assertEquals(47, messages(chat.get()).messages.size)
        assertEquals(notes.last().message, row(messageList(chat.get()), 0).findViewById<TextView>(R.id.messageText).text.toString())
    }

    @Test
    fun aConversationOpenedOnASchoolSwitchResumesAndKeepsItsNewestPageWhenLeftMidSync() {
        // 41 with the seeded one.
        val notes = addMessages(14, 40)
        home().pause().stop()
        // Opened straight from an intent, as a school switch does, not from Home.
        val open = Intent(app, ChatActivity::class.java).putExtra("channelId", 14L).putExtra(ChatActivity.SWITCHING_SCHOOLS, true)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup()
        idleUntil { messages(chat.get()).messages.size >= 30 }
        drag(messageList(chat.get()), 8000f)
        idleUntil { messages(chat.get()).messages.size == 41 }
        // Marks channel 14 as mid-sync when the chat is left.
        UserPrefs.channelsSyncingStatus = "{\"14\":\"isSyncing\"}"
        val box = (messages(chat.get()).presenter as MessagesPresenter).boxStore.boxFor(MessageDBModel::class.java)
        // The server holds the new sync, so the store shows the resume's trim alone
        synchronized(state) {
            // The resume runs while the server cannot answer; the store then keeps only the newest
            // 30, the last one added among them.
            chat.pause().resume()
            val kept = box.all.filter { it.channelId == 14L }.map { it.id }
            assertEquals(30, kept.size)
            assertTrue(notes.last().id in kept)
        }
    }

    @Test
    fun aMessageShowsSendingThenSentAndADraftIsNotDroppedUnasked() {
        val chat = openChat(home(), 14, 1).get()
        // Holding the lock keeps the send waiting, so the bubble stays in the sending state.
        synchronized(state) {
            // The server holds the post while its lock is held
            send(chat, "See you at 3")
            idleUntil { shows(bubble(chat, "See you at 3"), R.id.message_sending_text) }
            // A batch from the server that echoes the message still being sent, after one of David's
            val echo = listOf(Message().apply { id = state.newId(); authorId = 103; message = "Got it" },
                Message().apply { id = state.newId(); authorId = 102; message = "See you at 3" })
            echo.forEach { it.channelId = 14; it.createdAt = iso(Instant.now()) }
            state.push(listOf(102L), "new:channel:messages", o("channelId" to 14L, "messages" to echo.map { state.messageJson(it) }))
            idleUntil { bubble(chat, "Got it") != null }
        }
        // Once the post is answered there is one bubble for the text, not a second from the echo.
        idleUntil { bubbles(chat, "See you at 3").size == 1 && !shows(bubble(chat, "See you at 3"), R.id.progressbar_sending) }
        assertFalse(shows(bubble(chat, "See you at 3"), R.id.message_error))
        assertTrue(serverHas("See you at 3"))

        messages(chat).requireView().findViewById<MessageInput>(R.id.input).inputEditText.setText("Half a thought")
        chat.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative answer keeps the chat and its draft.
        press(ask, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(chat.isFinishing)
        chat.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // A second back asks again with a new dialog.
        assertNotSame(ask, again)
        press(again, DialogInterface.BUTTON_POSITIVE)
        assertTrue(chat.isFinishing)
    }

    @Test
    fun aFailedMessageIsUnsentThenResentOrDeletedAndToldOfOutOfView() {
        val controller = openChat(home(), 14, 1)
        val chat = controller.get()
        // Makes one post fail; the retry at the tap goes through.
        synchronized(state) { state.failNextPosts = 1 }
        send(chat, "Running late")
        idleUntil { shows(bubble(chat, "Running late"), R.id.message_error) }
        assertTrue(shows(bubble(chat, "Running late"), R.id.delete_button))
        // While the chat is in view a failure is shown on the bubble, not as a notification.
        assertTrue(notifications().isEmpty())
        // A tap sends it again
        bubble(chat, "Running late")!!.performClick()
        idleUntil { serverHas("Running late") && bubble(chat, "Running late").let { it != null && !shows(it, R.id.message_error) && !shows(it, R.id.message_sending_text) } }

        synchronized(state) { state.failNextPosts = 1 }
        send(chat, "Wrong chat")
        idleUntil { shows(bubble(chat, "Wrong chat"), R.id.message_error) }
        bubble(chat, "Wrong chat")!!.findViewById<View>(R.id.delete_button).performClick()
        idleUntil { bubble(chat, "Wrong chat") == null }
        // A deleted message was never stored on the server.
        assertFalse(serverHas("Wrong chat"))

        // The answer comes when the chat is no longer in view
        synchronized(state) { state.failNextPosts = 1 }
        send(chat, "Out of view")
        // The chat is stopped before the failing post is answered, so the failure is told by a
        // notification that reopens the chat.
        controller.pause().stop()
        val notice = await { notifications().firstOrNull() }
        assertTrue(notice.says(chat.getString(R.string.message_unsent_notification_title)))
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(14L, open.getLongExtra("channelId", 0))
    }

    @Test
    fun aNewConversationIsStartedFromHome() {
        val home = home()
        home.get().findViewById<View>(R.id.home_new_button).performClick()
        val search = Robolectric.buildActivity(ChatActivity::class.java, await { shadowOf(home.get()).nextStartedActivity }).setup().get()
        val fragment = await { search.supportFragmentManager.findFragmentByTag("RecipientSearchFragment") as? RecipientSearchFragment }
        fragment.search("David")
        fragment.pick("David Kim")
        shadowOf(search).clickMenuItem(R.id.recipient_selection_done)
        val open = await { shadowOf(search).nextStartedActivity }
        // David and Maria already have one: it opens
        assertEquals(14L, open.getLongExtra("channelId", 0))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        idleUntil { bubble(chat, "Staff meeting moved to 3pm.") != null }
    }

    @Test
    fun aMessageOverTheSocketIsToldInAppShownLiveOrNotifiedInTheBackground() {
        // Push is accepted, which the background notification at the end needs.
        val home = home(push = true)
        idleUntil { listed(home.get()).any { it.id == 14L } }
        synchronized(state) { state.post(channel(14), "Are you coming?", 103) }
        val told = home.get().getString(R.string.notify_user_new_message_in_app, "David Kim")
        // With Home in front, a new message is told by a snackbar whose action opens the chat.
        val snackbar = await { views(home.get().window.decorView).firstOrNull { it.id == R.id.snackbar_text && (it as TextView).text.toString() == told } }
        (snackbar.parent as View).findViewById<View>(R.id.snackbar_action).performClick()
        val intent = await { shadowOf(home.get()).nextStartedActivity }
        assertEquals(14L, intent.getLongExtra("channelId", 0))
        home.pause().stop()

        val controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        val chat = controller.get()
        idleUntil { bubble(chat, "Are you coming?") != null }
        val live = synchronized(state) { state.post(channel(14), "Room 12", 103) }
        idleUntil { bubble(chat, "Room 12") != null }
        // A message shown live in the open chat is marked read on the server.
        idleUntil { synchronized(state) { channel(14).lastRead["102"] } == live.id }
        assertTrue(notifications().isEmpty())

        controller.pause().stop()
        // ProcessLifecycleOwner reports the stop after a short delay; a second covers it, and the
        // process then counts as in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
        synchronized(state) { state.post(channel(14), "Bring the forms", 103) }
        val notice = await { notifications().firstOrNull() }
        assertTrue(notice.says("David Kim"))
        assertEquals("Bring the forms", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(ChatActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    }
}
