/*
 * Declares the Retrofit POST endpoints that deliver a composed notification to classrooms, to
 * chosen guardians or to the whole school. Each call sends its model as the JSON body and its
 * token in the Authorization header, and returns an IOCall. The school endpoint answers with its
 * own response type.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.notifications.NotificationPostedResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface NotificationsComposerService {
    // Send notifications to classes
    @POST("api/notifications/classrooms")
    fun postNotificationToClassrooms(@Header("Authorization") authToken: String = UserPrefs.authToken, @Body notificationsData: NewNotificationClassroomModel) : IOCall<NotificationPostedResponse>

    // Send notifications to specific guardians
    @POST("api/notifications/guardian")
    fun postNotificationToGuardians(@Header("Authorization") authToken: String = UserPrefs.authToken, @Body notificationsData: NewNotificationGuardianModel) : IOCall<NotificationPostedResponse>

    // Sending notification to the school
    @POST("api/notifications/school")
    fun postNotificationToSchool(@Body notificationsData: NewSchoolNotificationModel, @Header("Authorization") authToken: String = UserPrefs.authToken ) : IOCall<NotificationSchoolResponse>
}
