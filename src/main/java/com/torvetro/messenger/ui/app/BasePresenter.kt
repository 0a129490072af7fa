/*
 * Contract for presenters that hold a view and at most one cancellable IO call; stop cancels that
 * call when one is set.
 */
package com.torvetro.messenger.ui.app

import com.torvetro.messenger.network.IOCall

interface BasePresenter<out T> {

    var call: IOCall<*>?
    var view: @UnsafeVariance T

    fun stop() {
        call?.cancel()
    }

    fun updateUIOnCallFailure()

    fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable? = null)
}
