/*
 * Declares the GET call that reports whether an auth token is still valid, sent in the
 * Authorization header.
 */
package com.torvetro.messenger.ui.app

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.TokenStatusModel
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * Retrofit service for checking the session status.
 */
interface BaseActivityService {
    /**
     * Kotlin evaluates the default token again on each call.
     */
    @GET("/api/v2/session/status")
    fun getTokenStatus(@Header("Authorization") authToken: String? = UserPrefs.authToken): IOCall<TokenStatusModel>
}
