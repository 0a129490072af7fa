/*
 * Declares Retrofit GET endpoints that fetch one school, classroom or student-guardian
 * notification by id as a NotificationModel, and one that reports the session token's status. Each
 * request sends an Authorization header that defaults to UserPrefs.authToken.
 */
package com.torvetro.messenger.ui.notificationdetails

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface NotificationDetailsService {
    /**
     * Because authToken comes first and has a default, Kotlin callers must pass notificationId by
     * name to keep the stored token. The default expression is read again on every call.
     */
    @GET("/api/v2/notifications/school/{notificationId}")
    fun getSchoolNotification(
            @Header("Authorization") authToken: String = UserPrefs.authToken,
            @Path("notificationId") notificationId : String) : IOCall<NotificationModel>

    @GET("/api/v2/notifications/classroom/{notificationId}")
    fun getClassroomNotification(
            @Header("Authorization") authToken: String = UserPrefs.authToken,
            @Path("notificationId") notificationId : String) : IOCall<NotificationModel>

    @GET("/api/v2/notifications/studentGuardian/{notificationId}")
    fun getGuardianNotification(
            @Header("Authorization") authToken: String = UserPrefs.authToken,
            @Path("notificationId") notificationId : String) : IOCall<NotificationModel>

    @GET("api/v2/session/status")
    fun getTokenStatus(
            @Header("Authorization") authToken: String = UserPrefs.authToken) : IOCall<TokenStatusModel>

}
