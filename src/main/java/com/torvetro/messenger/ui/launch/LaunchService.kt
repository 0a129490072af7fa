/*
 * Retrofit endpoints for the launch and login flow, each returning the app's IOCall wrapper. Paths
 * without a scheme resolve against the configured base URL, while absolute URLs and the authServer
 * path pick their own host. The Authorization defaults read UserPrefs.authToken on each call.
 */
package com.torvetro.messenger.ui.launch

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface LaunchService {

    @GET("https://functions.example/mobile-sunset")
    fun getOldestSupportedVersion(): IOCall<MobileVersionWrapperModel>

    /**
     * The leading slash resolves this path from the host root instead of the base URL's path.
     */
    @FormUrlEncoded
    @POST("/api/auth/exchange")
    fun postExchangeMsgKey(
        @Field("accessToken") accessToken: String
    ): IOCall<ExchangeModel>

    /**
     * usage get user profile
     *
     * @param authToken auth token
     */
    @GET("api/v2/me")
    fun getUserProfile(
        @Header("Authorization") authToken: String = UserPrefs.authToken
    ): IOCall<UserProfileModel>

    /**
     * Authorize
     */
    @FormUrlEncoded
    @POST("https://{authServer}/api/v1/auth/authorize")
    fun getLoginAuthorization(
        @Path("authServer") authServer: String,
        @Field("username") userName: String,
        @Field("password") password: String,
        @Query("client_id") clientId: String,
        @Query("state") state: String
    ): IOCall<UserLoginModel>

    /**
     * Its response is a TokenStatusModel, read with the same default token as the profile request.
     */
    @GET("api/v2/session/status")
    fun getTokenStatus(
        @Header("Authorization") authToken: String = UserPrefs.authToken
    ): IOCall<TokenStatusModel>
}
