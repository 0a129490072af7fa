/*
 * View side of the presenter contract. It exposes the error handler, analytics and presenter, and
 * sends each error as a message from the handler to that handler's own target.
 */
package com.torvetro.messenger.ui.app

import android.os.Message
import com.google.firebase.analytics.FirebaseAnalytics
import com.torvetro.messenger.utils.ErrorMessagesHandler

interface BaseView<out T: BasePresenter<*>> {

    var errorMessagesHandler: ErrorMessagesHandler?
    var firebaseAnalytics: FirebaseAnalytics?

    val presenter: T

    fun sendErrorMessage(what: Int, obj: Any?, throwable: Throwable? = null) {
        // When no handler was created, the message is null and the error is dropped silently.
        val message: Message? = errorMessagesHandler?.obtainMessage(what, obj, throwable)
        message?.sendToTarget()
    }

    fun stopPresenter() {
        presenter.stop()
    }

    fun pullDataAfterDisconnection()

    fun displayNoNetwork()

    fun displayNoData()

    fun displayNoNetworkNoData()

}
