/*
 * Lets Retrofit service methods return IOCall<T>. get accepts only that return type and builds an
 * adapter that wraps each Retrofit Call in IOCallAdapter. execute runs synchronously and hands
 * back the raw Response. enqueue sorts the outcome by status code or exception type and posts the
 * matching callback to the main looper, passing the presenter along to the error callbacks.
 */
package com.torvetro.messenger.network

import android.os.Handler
import android.os.Looper
import com.torvetro.messenger.ui.app.BasePresenter
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets service methods return [IOCall]. The outcome of an enqueued call is passed to the
 * matching [IOCallbackInterface] method on the main thread.
 */
class ErrorHandlingCallAdapterFactory : CallAdapter.Factory() {

    /**
     * Returning null lets Retrofit try its next factory for any other return type.
     */
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != IOCall::class.java) return null
        if (returnType !is ParameterizedType) throw IllegalStateException("IOCall must have a type parameter, e.g. IOCall<ResponseBody>")
        // For IOCall<Foo>, and also IOCall<out Foo>, the upper bound is Foo. This is the type
        // Retrofit's converter decodes the body into.
        return ErrorHandlingCallAdapter<Any>(getParameterUpperBound(0, returnType))
    }

    private class ErrorHandlingCallAdapter<R>(private val responseType: Type) : CallAdapter<R, IOCall<R>> {

        override fun responseType(): Type = responseType

        override fun adapt(call: Call<R>): IOCall<R> = IOCallAdapter(call)
    }

    /**
     * Wraps a Retrofit call; 2xx is success, 401 unauthenticated, other 4xx clientError, 5xx
     * serverError, an IOException networkError, anything else unexpectedError.
     */
    private class IOCallAdapter<T>(private val call: Call<T>) : IOCall<T> {

        /**
         * Each wrapper, and so each clone, has its own handler on the main looper.
         */
        private val mainThread = Handler(Looper.getMainLooper())

        /**
         * No sorting happens here: the caller gets the Response or the exception as is.
         */
        override fun execute(): Response<out T> = call.execute()

        override fun enqueue(callback: IOCallbackInterface<T>, presenter: BasePresenter<*>) {
            call.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // Posting makes every callback run on the main thread, whatever thread
                    // Retrofit answers on.
                    mainThread.post {
                        // 401 is tested before the 400..499 range so it is not treated as a client
                        // error. A 404 reaches clientError, and a 304 reaches unexpectedError.
                        when (response.code()) {
                            in 200..299 -> callback.success(response)
                            401 -> callback.unauthenticated(response, presenter)
                            in 400..499 -> callback.clientError(response, presenter)
                            in 500..599 -> callback.serverError(response, presenter)
                            else -> callback.unexpectedError(RuntimeException("Unexpected response $response"), presenter)
                        }
                    }
                }

                // Timeouts and failed connections are IOExceptions and go to networkError. Other
                // throwables, such as a conversion failure, go to unexpectedError.
                override fun onFailure(call: Call<T>, t: Throwable) {
                    mainThread.post {
                        if (t is IOException) callback.networkError(t, presenter)
                        else callback.unexpectedError(t, presenter)
                    }
                }
            })
        }

        override fun cancel() = call.cancel()

        /**
         * A Retrofit call runs only once, so a repeat needs a clone of the underlying call in a
         * new wrapper.
         */
        override fun clone(): IOCall<T> = IOCallAdapter(call.clone())
    }
}
