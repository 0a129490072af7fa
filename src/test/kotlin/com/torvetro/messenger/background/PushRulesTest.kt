/*
 * Calls MessengerFirebaseMessagingService directly, building a fresh service for each delivery,
 * and checks results through the shadow NotificationManager and the intent saved inside each
 * notification's PendingIntent. The first two tests need only the application; the token test
 * brings up a SocketHarness with its own stub server and signed-in user, and reads the tokens that
 * server records. Server state is read under synchronized(state), the lock these tests use
 * wherever the server's threads may write it.
 */
package com.torvetro.messenger.background

import android.app.Application
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.chibatching.kotpref.Kotpref
import com.google.firebase.messaging.RemoteMessage
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.utils.createNotification
import com.torvetro.messenger.service.MessengerFirebaseMessagingService
import com.torvetro.messenger.waitUntil
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules under the push jobs: what a push (and the app's other notices) shows, and when a new token goes to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A new created service per call, so no state carries over between deliveries.
     */
    private fun service() = Robolectric.buildService(MessengerFirebaseMessagingService::class.java).create().get()

    @Test
    fun dataOnlyPushShowsNothingAndOneWithoutIdsOpensLaunchWithoutExtras() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // No gcm.n.e key, so Firebase treats this as a data-only message with no notification
        // part.
        service().onMessageReceived(RemoteMessage(bundleOf("from" to "1234", "channelId" to "12", "schoolId" to "25Q425")))
        assertTrue(notifications.allNotifications.isEmpty())

        // gcm.n.e set with a title and body makes it a notification push, but one with no
        // channelId or schoolId keys.
        service().onMessageReceived(RemoteMessage(bundleOf("from" to "1234", "gcm.n.e" to "1",
            "gcm.n.title" to "Bayside High School", "gcm.n.body" to "No school tomorrow")))
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, open.component!!.className)
        // Neither extra is present at all, not merely present with an empty value.
        assertFalse(open.hasExtra("channelId") || open.hasExtra(LaunchActivity.SCHOOL_ID))
    }

    @Test
    fun notificationsForTwoChannelsEachOpenTheirOwnChannel() {
        // Kotpref is initialised with the application before any preference-backed code below
        // runs.
        Kotpref.init(app)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Posts one notice, requires exactly one to be showing, cancels all so the next call
        // starts from none, and returns the channelId extra its tap would carry.
        fun opens(post: () -> Unit): Any? {
            post()
            val notice = shadowOf(manager).allNotifications.single()
            manager.cancelAll()
            return shadowOf(notice.contentIntent).savedIntent.extras!!.get("channelId")
        }
        // A push keeps channelId as the String from its data, while the two local paths take a
        // Long; hence the expected list mixes "14" and 14L.
        fun push(channelId: String, vararg body: Pair<String, String>) = service().onMessageReceived(RemoteMessage(bundleOf(
            "from" to "1234", "gcm.n.e" to "1", "gcm.n.title" to "David Kim", *body, "channelId" to channelId, "schoolId" to "25Q425")))

        // A push, a message over the socket in the background, an unsent message; the second push has no body
        assertEquals(listOf("14", "15", 14L, 15L, 14L, 15L), listOf(opens { push("14", "gcm.n.body" to "Hi") }, opens { push("15") }) +
            listOf(14L, 15L).map { opens { app.createNotification(MessageDBModel(message = "Hi", channelId = it), "David Kim") } } +
            listOf(14L, 15L).map { opens { Utils.sendNotificationUnsent(app, it, false, "Not sent", "Hi") } })
    }

    /**
     * use closes the harness, logging the socket out and stopping its server, even when an
     * assertion fails.
     */
    @Test
    fun newTokenIsSentOnlyWithPushOnAndOneTheServerRefusesTurnsPushOff() = SocketHarness(app, "maria.ortiz").use { h ->
        fun tokens() = synchronized(h.server.state) { h.server.state.firebaseTokens[h.user.id].orEmpty().toList() }
        // The token goes to the server over the socket, so the socket must be registered first.
        h.control.turnOnSocket()
        waitUntil { h.control.registered }

        // Push not chosen: the token is kept, not sent
        UserPrefs.pushEnabled = false
        // With push off the token is only stored in UserPrefs.pushToken.
        service().onNewToken("token-off")
        assertEquals("token-off", UserPrefs.pushToken)
        UserPrefs.pushEnabled = true
        // Sent asynchronously over the socket, so the server's list is polled until it fills.
        service().onNewToken("token-on")
        waitUntil { tokens().isNotEmpty() }
        // Exactly one entry: token-off was never sent.
        assertEquals(listOf("token-on"), tokens())

        // The server refuses this token; its answer comes back asynchronously and turns
        // pushEnabled off, hence the poll.
        service().onNewToken("")
        waitUntil { !UserPrefs.pushEnabled }
    }
}
