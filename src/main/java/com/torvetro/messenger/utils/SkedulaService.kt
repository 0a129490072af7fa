/*
 * Declares the Retrofit endpoints for the school service, each returning an IOCall of its response
 * model. Where the headers have defaults, the token is read from UserPrefs on every call.
 */
package com.torvetro.messenger.utils

import com.google.gson.JsonObject
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.ui.feedback.FeedbackResponseModel
import com.torvetro.messenger.ui.launch.AuthRedirectModel
import com.torvetro.messenger.ui.launch.ExchangeModel
import com.torvetro.messenger.ui.launch.schoolslist.SetSchoolResponseModel
import java.util.ArrayList
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SkedulaService {

    /**
     * Callers may omit both headers, because the defaults are evaluated each time the method is
     * called.
     */
    @GET("api/schools")
    fun getSchools(@Header("app") app: String = "skedula.api",
                   @Header("authToken") authToken: String = UserPrefs.skdAuthToken): IOCall<ArrayList<SchoolModel>>

    @GET("api/auth/login")
    fun getLoginRedirect(): IOCall<AuthRedirectModel>

    /**
     * The code and state go in the query string of a POST that has no body.
     */
    @POST("api/auth/exchange")
    fun postExchangeSKDKey(@Query("code") code: String,
                           @Query("state") state: String): IOCall<ExchangeModel>

    /**
     * Both ids replace the path segments in the URL, and the headers default as in getSchools.
     */
    @GET("api/schools/{schoolId}/terms/{termId}/initialize")
    fun setSchoolAndTerm(@Path("schoolId") schoolId: String,
                         @Path("termId") termId: String,
                         @Header("app") app: String = "skedula.api",
                         @Header("authToken") authToken: String = UserPrefs.skdAuthToken): IOCall<SetSchoolResponseModel>

    /**
     * Every header here must be passed explicitly, and the JSON data is sent as a query parameter
     * rather than a request body.
     */
    @POST("api/support")
    fun sendFeedback(@Header("app") app: String, @Header("authToken") authToken: String,
                     @Header("version") version: String, @Query("subject") subject: String,
                     @Query("message") message: String, @Query("data") data: JsonObject): IOCall<FeedbackResponseModel>

}
