/*
 * Implements the home presenter on top of network services, shared preferences and an ObjectBox
 * store. School info and user settings load asynchronously through enqueued IOCallbacks that also
 * receive the presenter. Their success handlers write results into UserPrefs or chain a second
 * request. Push toggling saves the preference, then has SocketControl store or delete the token.
 * Local data is edited directly in boxes from the injected BoxStore.
 */
package com.torvetro.messenger.ui.main

import android.util.Log
import androidx.fragment.app.Fragment

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.UserModel.UserSettingsModel
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementAuthorModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel_
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.utils.SkedulaService

import io.objectbox.Box
import io.objectbox.BoxStore

import org.json.JSONObject

import retrofit2.Response

class HomePresenter(
        private val homeService: HomeService,
        private val skedulaService: SkedulaService,
        val boxStore: BoxStore,
        val socketControl: SocketControl): HomeContract.Presenter  {

    override lateinit var view: HomeContract.View
    override var call: IOCall<*>? = null

    override fun stop() {
        super.stop()

    }

    override fun getFragmentType(): ViewPrefs.HOME_VIEW  {
        return ViewPrefs.lastHomeView
    }

    override fun getSchoolInfo(schoolId: String) {
        skedulaService
                .getSchools()
                .enqueue(object: IOCallback<java.util.ArrayList<SchoolModel>>(){

                    // A null body becomes an empty list, which takes the else branch:
                    // singleSchoolUser turns false and the stored term and school name stay as
                    // they were.
                    override fun success(response: Response<java.util.ArrayList<SchoolModel>>) {
                        val schoolArray = response.body() ?: arrayListOf()

                        if(schoolArray.size == 1) { //User is only associated with one school
                            UserPrefs.singleSchoolUser = true
                            UserPrefs.currentTermId = schoolArray[0].termId
                            UserPrefs.currentSchoolName = schoolArray[0].schoolName
                        } else {
                            UserPrefs.singleSchoolUser = false

                            // With several schools, the entry matching the stored currentSchoolId
                            // supplies term and name. If two entries share that id, the later one
                            // wins. With no match, nothing changes.
                            schoolArray.forEach {
                                if(it.schoolId == UserPrefs.currentSchoolId) {
                                    UserPrefs.currentTermId = it.termId
                                    UserPrefs.currentSchoolName = it.schoolName
                                }
                            }
                        }
                    }
                }, this)
    }

    /**
     * Each removeAll runs on its own, outside a shared transaction, so if a later call throws, the
     * earlier boxes are already empty.
     */
    override fun clearBoxesData() {
        val messageDB = boxStore.boxFor(MessageDBModel::class.java)
        val channelDB = boxStore.boxFor(ChannelModel::class.java)
        val notificationsDB = boxStore.boxFor(NotificationModel::class.java)
        val announcementDB = boxStore.boxFor(AnnouncementModel::class.java)
        val channelUserDB = boxStore.boxFor(ChannelUserModel::class.java)
        val announcementAuthorDB = boxStore.boxFor(AnnouncementAuthorModel::class.java)

        messageDB.removeAll()
        channelDB.removeAll()
        notificationsDB.removeAll()
        announcementDB.removeAll()
        channelUserDB.removeAll()
        announcementAuthorDB.removeAll()
    }

    override fun storePushInfo(enable: Boolean) {

        // The preference is written before the socket call, so it is already saved if that call
        // throws.
        UserPrefs.pushEnabled = enable

        if(enable) {
            socketControl.storePushInfo()
        } else {
            socketControl.deleteFirebaseToken(false)
        }

    }

    override fun getUserSettings() {
        homeService
                .getUserSettings()
                .enqueue(object: IOCallback<UserSettingsModel>() {
                    // A null body stops here, so no settings are posted back.
                    override fun success(response: Response<UserSettingsModel>) {
                        response.body()?.let { settingsModel ->
                            unregisterSMSPresenter(settingsModel)
                        }
                    }
                }, this)
    }

    /**
     * Turns SMS off on the object fetched from the server and posts the whole object back, so
     * every other field keeps the server's value. It is reached only from the getUserSettings
     * success handler.
     */
    private fun unregisterSMSPresenter(userSettings: UserSettingsModel) {

        userSettings.sms = false

        homeService
                .postUserSettings(userSettings)
                .enqueue(object: IOCallback<JSONObject>() {
                    override fun success(response: Response<JSONObject>) {
                        Log.d("Unregister SMS", "Success")
                    }
                }, this)
    }

    /**
     * Marks a channel read locally by finding it by its ObjectBox id, zeroing unreadMessageCount,
     * clearing hasNewMessages and putting it back. A null id or an id with no match (findFirst
     * returns null) leaves the box untouched.
     */
    override fun onMessageReadPresenter(channelId: Long?) {
        if(channelId != null) {
            val channelDB = boxStore.boxFor(ChannelModel::class.java)

            val channelModel = channelDB.query().equal(ChannelModel_.__ID_PROPERTY, channelId).build().findFirst()

            channelModel?.unreadMessageCount = 0
            channelModel?.hasNewMessages = false

            if(channelModel != null) {
                channelDB.put(channelModel)
            }
        }

    }

    override fun query(query: String, page: Int, currentFragment: Fragment) {

    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {

    }

    override fun updateUIOnCallFailure() {

    }
}
