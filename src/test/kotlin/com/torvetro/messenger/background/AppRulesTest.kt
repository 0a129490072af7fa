/*
 * Checks app start and shared rules without starting MessengerApp. One test reaches MessengerApp's
 * private start step by reflection on an instance attached to the test application. The other
 * serializes a class with an excluded field and builds a recipient title.
 */
package com.torvetro.messenger.background

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import com.chibatching.kotpref.Kotpref
import com.google.gson.GsonBuilder
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.gson.Exclude
import com.torvetro.messenger.gson.ObjectBoxExclusionStrategy
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rules under the app start and the models and titles every screen shares. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    class Marked(@Exclude val local: String = "kept here", val sent: String = "sent")

    /**
     * With the installed version 1.2, a rated 1.2.3 or 2.1 is kept and a rated 1.1.9 is reset to
     * null.
     */
    @Test
    fun startResetsTheFeedbackPromptOnlyWhenTheRatedVersionIsOlder() {
        Kotpref.init(app)
        // The check compares the rated version against this version name.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2"
        // MessengerApp's own start step, short of the rest of onCreate (the store has no Arm library)
        val messengerApp = MessengerApp()
        // attachBaseContext is protected, so it is called by reflection to give messengerApp a
        // working context without onCreate.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(messengerApp, app)
        // The method is private, and each ratedAfterStart call invokes it again on the same
        // instance.
        val check = MessengerApp::class.java.getDeclaredMethod("checkFeedbackPromptVariables").apply { isAccessible = true }
        fun ratedAfterStart(rated: String): String? {
            StaticPreferences.lastAppVersionRated = rated
            check.invoke(messengerApp)
            return StaticPreferences.lastAppVersionRated
        }
        // The rated values are mapped one by one, in order, through a new check each time.
        assertEquals(listOf("1.2.3", "2.1", null), listOf("1.2.3", "2.1", "1.1.9").map { ratedAfterStart(it) })
    }

    @Test
    fun excludedFieldStaysOutOfTheJsonAndAPercentInANameStaysInTheTitle() {
        // ObjectBoxExclusionStrategy is what drops @Exclude fields.
        val gson = GsonBuilder().setExclusionStrategies(ObjectBoxExclusionStrategy()).create()
        assertEquals("""{"sent":"sent"}""", gson.toJson(Marked()))
        // The percent sign stays as it is in the joined title.
        assertEquals("Ana 100%", Utils.getRecipientNameString(arrayListOf(ChannelUserModel(firstName = "Ana", lastName = "100%")), app.resources))
    }
}
