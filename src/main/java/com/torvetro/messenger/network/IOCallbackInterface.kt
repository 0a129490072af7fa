/*
 * Declares one handler for each outcome of a network call. Unauthenticated, server and client
 * errors get the raw response, while network and unexpected failures get the exception; all of
 * these also get the presenter to report to. success gets the typed response.
 */
package com.torvetro.messenger.network

import com.torvetro.messenger.ui.app.BasePresenter
import retrofit2.Response
import java.io.IOException

/**
 * Interface to be implemented by anyone using the data layer API
 */
interface IOCallbackInterface<T> {

    fun unauthenticated(response: Response<*>, presenter: BasePresenter<*>)

    fun unexpectedError(t: Throwable, presenter: BasePresenter<*>)

    fun serverError(response: Response<*>, presenter: BasePresenter<*>)

    fun clientError(response: Response<*>, presenter: BasePresenter<*>)

    fun networkError(e: IOException, presenter: BasePresenter<*>)

    fun success(response: Response<T>)

}
