/*
 * Builds Retrofit instances for a given base URL and holds the server names and base URLs as
 * constants. create sets up the general API client, with 60-second timeouts, full body logging and
 * a Gson that resolves UserModel subtypes and honours Exclude. getAuthInstance sets up the auth
 * client, which adds fixed JSON/form headers to each request and logs only request lines. Each
 * call builds a new OkHttpClient and Retrofit, and both register ErrorHandlingCallAdapterFactory
 * for the services created from them.
 */
package com.torvetro.messenger.network

import com.google.gson.GsonBuilder
import com.torvetro.messenger.gson.ObjectBoxExclusionStrategy
import com.torvetro.messenger.gson.RuntimeTypeAdapterFactory
import com.torvetro.messenger.ui.UserModel.ParentModel
import com.torvetro.messenger.ui.UserModel.TeacherModel
import com.torvetro.messenger.ui.UserModel.UserModel
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * declares where to access the server and builds retrofit to assemble url accordingly for network calls
 */
class NetworkProvider {

    /**
     * provisions the object Retrofit to be through by the server using the baseUrl passed in
     */
    companion object RETROFIT {

        //Messenger Server
        const val serverDev = "dev"
        const val serverStaging = "staging"
        const val serverProd = "prod"
        const val baseURLDev = "https://chat-api-dev.example"
        const val baseURLStaging = "https://chat-api-staging.example"
        const val baseURLProd = "https://chat.example/"
        const val baseSkedulaURLDev = "https://planner-api-dev.example/"
        const val baseSkedulaURLStaging = "https://planner-api-staging.example/"
        const val baseSkedulaURLProd = "https://planner-api.example/"

        /**
         * Logging is at BODY level, so full request and response bodies reach logcat for every
         * call through this instance.
         */
        fun create(baseUrl: String): Retrofit {

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            val clientBuilder = OkHttpClient.Builder()
            val client = clientBuilder
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build()

            // This Moshi instance is built but not given to the Retrofit builder; only the Gson
            // converter below handles serialisation.
            val moshi = Moshi.Builder()
                    .add(Date::class.java, Rfc3339DateJsonAdapter())
                    .build()

            // The "type" field of a UserModel JSON object picks the concrete class: "guardian"
            // gives ParentModel, and both "schoolAdmin" and "teacher" give TeacherModel. Fields
            // annotated with Exclude are skipped on both read and write.
            val gsonConverterFactory = GsonConverterFactory.create(GsonBuilder()
                    .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(UserModel::class.java, "type")
                            .registerSubtype(ParentModel::class.java, "guardian")
                            .registerSubtype(TeacherModel::class.java, "schoolAdmin")
                            .registerSubtype(TeacherModel::class.java, "teacher"))
                    .setExclusionStrategies(ObjectBoxExclusionStrategy())
                    .create()
            )

            return Retrofit.Builder()
                    .addCallAdapterFactory(ErrorHandlingCallAdapterFactory())
                    .addConverterFactory(gsonConverterFactory)
                    .client(client)
                    .baseUrl(baseUrl)
                    .build()
        }

        /**
         * Unlike create, this client keeps OkHttp's default timeouts and uses a plain Gson,
         * without the UserModel subtype mapping or the Exclude strategy.
         */
        fun getAuthInstance(baseUrl: String): Retrofit {

            // Request and response bodies of auth calls carry credentials, so only the request line is logged
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC

            // Application interceptors run in the order they are added, so the logging interceptor
            // sees the request after AuthInterceptor has added its headers.
            val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(AuthInterceptor())
                    .addInterceptor(logging)
                    .build()

            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(ErrorHandlingCallAdapterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }

        private class AuthInterceptor : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {

                val originalRequest = chain.request()
                // addHeader appends rather than replaces, so a request that already sets accept or
                // content-type ends up with both values.
                val newRequest = originalRequest.newBuilder()
                        .addHeader("accept", "application/json")
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .build()

                // The rewritten request, not the original, is sent on down the chain, and its
                // response is returned unchanged.
                return chain.proceed(newRequest)
            }
        }
    }

}
