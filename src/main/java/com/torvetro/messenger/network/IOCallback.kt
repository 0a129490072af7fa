/*
 * Routes each failure type of a network call to the presenter that made it. Every handler reports
 * through triggerErrorMessage (client errors on the launch screen excepted), logs the case and
 * calls the onFinish hook. All but cancelled network errors also ask the presenter to update its
 * UI for failure. The handlers that get a response first pull a readable message out of its JSON
 * error body. success is left to subclasses.
 */
package com.torvetro.messenger.network

import android.util.Log
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.utils.ErrorMessagesHandler
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException

/**
 * implementation of callback interface. Handles all error cases, specifies and executes relevant callback methods
 */
abstract class IOCallback<T> : IOCallbackInterface<T> {

    /**
     * Triggers error on auth server error
     */
    override fun unauthenticated(response: Response<*>, presenter: BasePresenter<*>) {
        // The body message may be empty here; unlike serverError, there is no fallback to the HTTP
        // status message.
        presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, getErrorMessageFromErrorBody(response.errorBody()), null)
        presenter.updateUIOnCallFailure()
        Log.e("Unauth - APICall", response.code().toString() + "" + response.message())
        onFinish()
    }

    /**
     * Triggers an unexpected error
     */
    override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
        presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, t.message, t)
        presenter.updateUIOnCallFailure()
        Log.e("Unexp - APICall", t.message, t)
        onFinish()
    }

    /**
     * Triggers a server error
     */
    override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
        val errorMessage = getErrorMessageFromErrorBody(response.errorBody())
        // If the body has no usable "message", the HTTP reason phrase from response.message() is
        // shown instead.
        if (errorMessage.isNotEmpty())
            presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, errorMessage, null)
        else
            presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, response.message(), null)

        presenter.updateUIOnCallFailure()
        Log.e("Server - APICall", response.code().toString() + "" + response.message())
        onFinish()
    }

    /**
     * Triggers an error on client error and updates view
     */
    override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
        val errorMessage = getErrorMessageFromErrorBody(response.errorBody())
        // On LaunchActivity a client error gets no message, but the UI is still updated for
        // failure.
        if (presenter.view !is LaunchActivity) {
            presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, errorMessage, null)
        }
        presenter.updateUIOnCallFailure()
        Log.e("Client - APICall", response.code().toString() + "" + response.message())
        onFinish()
    }

    /**
     * Triggers error on network error
     */
    override fun networkError(e: IOException, presenter: BasePresenter<*>) {
        val message = e.message
        presenter.triggerErrorMessage(ErrorMessagesHandler.NETWORK_ERROR_MSG, e.message, e)
        // The error is still reported, but when the exception message contains "Cancel" the
        // failure UI update is skipped. A null message counts as not cancelled.
        if (message == null || !message.contains("Cancel"))
            presenter.updateUIOnCallFailure()
        Log.e("Network - APICall", e.message, e)
        onFinish()
    }

    /**
     * Get Error Message from erroBody
     */
    private fun getErrorMessageFromErrorBody(errorBody: ResponseBody?): String {
        var errorMessage = ""
        if (errorBody != null) {
            try {
                val errorBodyJson = JSONObject(errorBody.string())
                errorMessage = errorBodyJson.getString("message")
            } catch (e: Exception) {
                Log.e("ErrorBody Message: ", "" + e)
            }

        }
        onFinish()
        return errorMessage
    }

    /**
     * Hook that runs when a handler finishes; it does nothing by default and subclasses can
     * override it for cleanup.
     */
    open fun onFinish() {}
}
