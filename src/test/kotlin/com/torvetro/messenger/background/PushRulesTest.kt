package com.torvetro.messenger.background

import android.app.Application
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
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

/** The rules under the push jobs: what a push shows, and when a new token goes to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun service() = Robolectric.buildService(MessengerFirebaseMessagingService::class.java).create().get()

    @Test
    fun dataOnlyPushShowsNothingAndOneWithoutIdsOpensLaunchWithoutExtras() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        service().onMessageReceived(RemoteMessage(bundleOf("from" to "1234", "channelId" to "12", "schoolId" to "25Q425")))
        assertTrue(notifications.allNotifications.isEmpty())

        service().onMessageReceived(RemoteMessage(bundleOf("from" to "1234", "gcm.n.e" to "1",
            "gcm.n.title" to "Bayside High School", "gcm.n.body" to "No school tomorrow")))
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, open.component!!.className)
        assertFalse(open.hasExtra("channelId") || open.hasExtra(LaunchActivity.SCHOOL_ID))
    }

    @Test
    fun newTokenIsSentOnlyWithPushOnAndOneTheServerRefusesTurnsPushOff() = SocketHarness(app, "maria.ortiz").use { h ->
        fun tokens() = synchronized(h.server.state) { h.server.state.firebaseTokens[h.user.id].orEmpty().toList() }
        h.control.turnOnSocket()
        waitUntil { h.control.registered }

        // Push not chosen: the token is kept, not sent
        UserPrefs.pushEnabled = false
        service().onNewToken("token-off")
        assertEquals("token-off", UserPrefs.pushToken)
        UserPrefs.pushEnabled = true
        service().onNewToken("token-on")
        waitUntil { tokens().isNotEmpty() }
        assertEquals(listOf("token-on"), tokens())

        service().onNewToken("")
        waitUntil { !UserPrefs.pushEnabled }
    }
}
