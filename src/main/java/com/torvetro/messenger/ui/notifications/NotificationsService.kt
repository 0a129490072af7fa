/*
 * Declares Retrofit GET endpoints for classrooms, students, guardians and session-token status,
 * each returning an IOCall of its response type. Every Authorization header defaults to
 * UserPrefs.authToken, which Kotlin re-reads on each call, so Kotlin callers send the current
 * token without passing it.
 */
package com.torvetro.messenger.ui.notifications

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomResponse
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientResponse
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifStudentGuardianResponse
import org.json.JSONObject
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationsService {
    /**
     * Retrofit turns the JSONObject query into a string query value, so its text form is what
     * reaches the server.
     */
    @GET("api/v2/classrooms")
    fun getUserClassrooms(@Header("Authorization") authToken: String = UserPrefs.authToken,
                          @Query("count") count: Int,
                          @Query("page") page: Int,
                          @Query("mine") mine: Boolean,
                          @Query("query") query: JSONObject): IOCall<NotifClassroomResponse>

    @GET("api/v2/session/status")
    fun getTokenStatus(@Header("Authorization") authToken: String = UserPrefs.authToken): IOCall<TokenStatusModel>

    /**
     * Unlike the v2 endpoints, this takes a Long user id and a plain-string query, and returns a
     * bare list with no response wrapper.
     */
    @GET("api/users/{userId}/students")
    fun getRecipientsUsersStudents(@Header("Authorization") authToken: String = UserPrefs.authToken,
                                    @Path("userId") userId: Long,
                                    @Query("query") query: String,
                                    @Query("count") count: Int): IOCall<ArrayList<NotifRecipientModel>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, skipping any path
     * segment in the base URL.
     */
    @GET("/api/v2/students/{studentId}/guardians")
    fun getStudentGuardians(@Header("Authorization") authToken: String = UserPrefs.authToken,
                                    @Path("studentId") studentId: String): IOCall<NotifStudentGuardianResponse>

    @GET("api/v2/students")
    fun getRecipientsStudents(@Header("Authorization") authToken: String = UserPrefs.authToken,
                                    @Query("count") count: Int,
                                    @Query("page") page: Int,
                                    @Query("query") query: JSONObject): IOCall<NotifRecipientResponse>
}
