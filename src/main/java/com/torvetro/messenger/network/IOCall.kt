package com.torvetro.messenger.network

import com.torvetro.messenger.ui.app.BasePresenter
import retrofit2.Response
import java.io.IOException

/**
 * This class can be used as a wrapper to make retrofit calls, fetch the result and pass through a callback.
 * It also catches any network errors or server errors and forwards it.
 */

interface IOCall<T> {

    /**
     * Executes the request synchronously.
     */
    @Throws(IOException::class)
    fun execute(): Response<out T>

    /**
     * Asynchronously sends the request and notifies callback of its response or if an error occurred talking to the server, creating the request,
     * or processing the response.
     */
    fun enqueue(callback: IOCallbackInterface<T>, presenter: BasePresenter<*>)

    /**
     * Cancel this call. An attempt will be made to cancel in-flight calls, and if the call has not yet been executed it will never be executed.
     */
    fun cancel()

    /**
     * Create a new, identical call to this one which can be enqueued or executed even if this call has already been.
     */
    fun clone(): IOCall<out T>


}
