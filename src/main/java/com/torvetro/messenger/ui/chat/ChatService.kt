/*
 * Declares the Retrofit endpoints that search for message recipients among school users or
 * guardians and that post a channel request. Each endpoint is returned as an IOCall.
 */
package com.torvetro.messenger.ui.chat

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.recipientsearch.NewChannelModel
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientResponse
import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ChatService {

    @GET("api/user/recipients/school")
    fun getRecipientsSchool(
        @Header("Authorization") authorization: String = UserPrefs.authToken,
        @Query("count") count: Int,
        @Query("query") query: String
    ):
            IOCall<RecipientResponse>

    @GET("api/user/recipients/guardians")
    fun getRecipientsGuardians(
        @Header("Authorization") authorization: String = UserPrefs.authToken,
        @Query("count") count: Int,
        @Query("query") query: String,
        @Query("includeContacts") includeContacts: Boolean = true
    ):
            IOCall<RecipientResponse>

    /**
     * Sends the NewChannelModel as the request body and parses the reply as a ChannelAPIModel.
     */
    @POST("api/channels")
    fun createOrGetChannel(
        @Header("Authorization") authorization: String = UserPrefs.authToken,
        @Body channel: NewChannelModel
    ):
            IOCall<ChannelAPIModel>
}
