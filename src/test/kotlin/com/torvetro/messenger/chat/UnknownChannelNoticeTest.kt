package com.torvetro.messenger.chat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ProviderInfo
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.chibatching.kotpref.Kotpref
import com.torvetro.messenger.unopenedBoxStore
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import io.socket.emitter.Emitter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A message in a channel the device has not stored yet: SocketControl parks it, asks the server for
 * the channel, and names the author from the channel's users (get:channel:success). With the app in
 * the background that is a system notification; the user's own messages give none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnknownChannelNoticeTest {

    private val app = RuntimeEnvironment.getApplication()

    // Member ids ("id") that differ from the user ids, as the wire allows
    private val channel = JSONObject("""{"channel": {"id": 77, "users": [
        {"userId": 101, "id": 5101, "firstName": "Ana", "lastName": "Lee"},
        {"userId": 103, "id": 5103, "firstName": "David", "lastName": "Kim"}]}}""")

    /** A fresh SocketControl (its 3 s notice limit is its own) that parked [message] and got [reply]. */
    private fun channelArrives(message: MessageDBModel, reply: JSONObject) {
        val control = SocketControl(unopenedBoxStore())
        control.appContext = app
        // Parks the message as if it had arrived for a channel the device does not store yet.
        SocketControl::class.java.getDeclaredField("pendingNewMessage").apply { isAccessible = true }.set(control, message)
        // The listener for the channel reply is got from its private getter and called as the
        // socket would call it.
        val listener = SocketControl::class.java.getDeclaredMethod("getChannelSuccess").apply { isAccessible = true }
        (listener.invoke(control) as Emitter.Listener).call(reply)
    }

    @Test
    fun authorIsNamedAndOwnMessagesAreNotNotified() {
        // Preferences are set up by hand, as no app class does it here.
        Kotpref.init(app)
        // A local address, so no request leaves the machine.
        StaticPreferences.baseUrlMessenger = "http://127.0.0.1:9/"
        // 101 is a member of the channel, so its messages are the user's own.
        UserPrefs.userId = 101
        UserPrefs.pushEnabled = true
        // The process as a device has it with no screen started: in the background
        ProcessLifecycleOwnerInitializer().attachInfo(app, ProviderInfo().also { it.authority = "t7.lifecycle" })
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // The title comes from the entry whose userId is 103, not from member id 5103.
        channelArrives(MessageDBModel(authorId = 103, channelId = 77, id = 9001, message = "See you at 3"), channel)
        val notice = notifications.allNotifications.single()
        assertEquals("David Kim", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("See you at 3", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Ana's own message, sent from another device
        channelArrives(MessageDBModel(authorId = 101, channelId = 77, id = 9002, message = "On my way"), channel)
        // A reply for another channel than the parked message's
        channelArrives(MessageDBModel(authorId = 103, channelId = 78, id = 9003, message = "Elsewhere"), channel)
        // Only the first message was notified.
        assertEquals(1, notifications.allNotifications.size)
    }
}
