/*
 * Declares the Retrofit endpoints for session status, sent notifications, posting notifications to
 * classrooms, guardians or a school, user settings, recent channels and announcements. Each method
 * returns an IOCall that callers enqueue, as HomePresenter does. Every method takes an
 * Authorization header whose Kotlin default reads UserPrefs.authToken.
 */
package com.torvetro.messenger.ui.main

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.UserModel.UserSettingsModel
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementResponse
import com.torvetro.messenger.ui.main.channels.ChannelsResponse
import com.torvetro.messenger.ui.main.notifications.NotificationPostedResponse
import com.torvetro.messenger.ui.main.notifications.NotificationsResponse
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewNotificationClassroomModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewNotificationGuardianModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewSchoolNotificationModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationSchoolResponse

import org.json.JSONObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface HomeService {

    /**
     * The default is evaluated on every call, so a token later changed in UserPrefs is picked up
     * without rebuilding the service. Retrofit leaves the header out when the value is null.
     */
    @GET("api/v2/session/status")
    fun getTokenStatus(@Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<TokenStatusModel>

    /**
     * Because authToken comes first, callers must name the later arguments to keep the default
     * token. Retrofit sends one include parameter for each list element.
     */
    @GET("api/v2/notifications/sent")
    fun getNotificationsSent(
        @Header("Authorization") authToken: String? = UserPrefs.authToken,
        @Query("include") includes: ArrayList<String>,
        @Query("page") page: Int,
        @Query("count") count: Int,
        @Query("query") query: JSONObject): IOCall<NotificationsResponse>

    @POST("api/notifications/classrooms")
    fun postNotificationToClassrooms(@Header("Authorization") authToken: String? = UserPrefs.authToken, @Body notificationsData: NewNotificationClassroomModel): IOCall<NotificationPostedResponse>

    @POST("api/notifications/guardian")
    fun postNotificationToGuardians(@Header("Authorization") authToken: String? = UserPrefs.authToken, @Body notificationsData: NewNotificationGuardianModel): IOCall<NotificationPostedResponse>

    /**
     * Here the body comes first and the token last, so a positional call can pass just the model.
     */
    @POST("api/notifications/school")
    fun postNotificationToSchool(@Body notificationsData: NewSchoolNotificationModel, @Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<NotificationSchoolResponse>

    @GET("api/user/settings")
    fun getUserSettings(@Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<UserSettingsModel>

    /**
     * The full settings object is sent, which is why HomePresenter fetches it before changing only
     * the sms flag.
     */
    @POST("api/user/settings")
    fun postUserSettings(@Body userSettings: UserSettingsModel, @Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<JSONObject>

    /**
     * Here count precedes page, while getNotificationsSent and getAnnouncements take page first,
     * so positional calls must follow each method's own order.
     */
    @GET("api/v2/channels/recent")
    fun getActiveChannels(
        @Query("include") include: ArrayList<String>,
        @Query("count") count: Int,
        @Query("page") page: Int,
        @Query("query") query: JSONObject,
        @Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<ChannelsResponse>

    /**
     * As in getActiveChannels, a default token comes last, so all other arguments can be passed
     * positionally.
     */
    @GET("api/v2/announcements")
    fun getAnnouncements(
        @Query("include") include: ArrayList<String>,
        @Query("page") page: Int,
        @Query("count") count: Int,
        @Query("query") query: JSONObject,
        @Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<AnnouncementResponse>
}
