/*
 * Declares the Retrofit endpoints used to page through a channel's messages, fetch one channel and
 * post a message. Each call returns an IOCall wrapping the parsed response. Every method sends a
 * token in the Authorization header. It defaults to UserPrefs.authToken, which is read at each
 * call, so callers pass one only to override it.
 */
package com.torvetro.messenger.ui.chat.messages

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MessagesService {

    /* Get a page of channel messages */
    @GET("api/v2/channels/{channelId}/messages")
    fun getChannelMessages(
        @Header("Authorization")
        authToken: String = UserPrefs.authToken,
        @Path("channelId")
        channelId: String,
        @Query("count")
        count: Int,
        @Query("page")
        page: Int,
        @Query("include")
        include: String? = "author"
    ): IOCall<MessagesResponse>

    /* Get a single channel */
    @GET("api/channels/{channelId}")
    fun getChannel(
        @Header("Authorization")
        authToken: String = UserPrefs.authToken,
        @Path("channelId")
        channelId: String
    ): IOCall<GetSingleChannelResponse>

    /*** Send message to the channel **/
    @POST("api/channels/{channelId}/messages")
    fun postMessage(
        @Header("Authorization")
        authToken: String = UserPrefs.authToken,
        @Path("channelId")
        channelId: String,
        @Body
        messageModel: PostMessageModel
    ): IOCall<PostMessageResponse>
}
