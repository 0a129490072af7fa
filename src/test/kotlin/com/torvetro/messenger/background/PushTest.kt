/*
 * Delivers Firebase calls to the messaging service inside AppTest's full app set-up, whose stub
 * server is reached through server. The first test posts a notification push and inspects the
 * notification and the intent its tap would send. The second signs Ana in through Home, accepts
 * the push prompt, delivers a new token and waits until the server holds it with SMS turned off.
 * The finally puts Ana's server record back so later tests find her as before.
 */
package com.torvetro.messenger.background

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import com.torvetro.messenger.AppTest
import com.torvetro.messenger.R
import com.torvetro.messenger.service.MessengerFirebaseMessagingService
import com.torvetro.messenger.ui.launch.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Firebase's deliveries to the app's messaging service: a push message, and a new push token. */
class PushTest : AppTest() {

    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun service() = Robolectric.buildService(MessengerFirebaseMessagingService::class.java).create().get()

    @Test
    fun pushMessageShowsANotificationThatOpensLaunchWithTheChannelAndSchool() {
        service().onMessageReceived(RemoteMessage(bundleOf("from" to "1234", "google.message_id" to "0:1",
            "gcm.n.e" to "1", "gcm.n.title" to "David Kim", "gcm.n.body" to "Staff meeting moved to 3pm.",
            "channelId" to "14", "schoolId" to "25Q425")))

        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("David Kim", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Staff meeting moved to 3pm.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification's channel id is the text of notification_firebase_channel_name.
        assertEquals(app.getString(R.string.notification_firebase_channel_name), notice.channelId)
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, open.component!!.className)
        assertEquals("14", open.getStringExtra("channelId"))
        assertEquals("25Q425", open.getStringExtra(LaunchActivity.SCHOOL_ID))
        // Exactly these two flags: the tap starts a new task at LaunchActivity, clearing whatever
        // the app had open.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, open.flags)
    }

    @Test
    fun newTokenIsRegisteredOverTheSocketAndMovesTheAccountFromSmsToPush() {
        // home() reports no fingerprint hardware and returns once the socket is registered, so the
        // prompt dialog is already showing.
        val home = home("ana.lee", "parent-pass")
        // Ana allows push on Home; Firebase's own token request fails here (no Play services)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val state = server.state
        val ana = state.user("ana.lee")!!
        try {
            service().onNewToken("token-ana")
            // Both effects must land, and the check runs under the state's lock because server
            // threads write it.
            idleUntil(15) { synchronized(state) { "token-ana" in state.firebaseTokens[ana.id].orEmpty() && !ana.sms } }
            // The settings go back as read, with only SMS off
            synchronized(state) {
                // Unchanged values show the update sent the read settings back with only sms
                // switched.
                assertEquals(1L, ana.languageId)
                assertEquals(15551230001L, ana.phoneNumber)
            }
        } finally {
            synchronized(state) {
                // Restores Ana's record under the same lock.
                state.firebaseTokens.remove(ana.id)
                ana.sms = true
            }
        }
    }
}
