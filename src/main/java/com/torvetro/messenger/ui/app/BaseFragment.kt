/*
 * Base fragment that ties a presenter-backed view to the Android lifecycle. In onCreate it
 * registers itself with the injected socket control, then builds an error-message handler bound to
 * the host activity's content view and gets an analytics instance. onResume enables that handler.
 * onPause stops the presenter and cancels the handler. Subclasses supply the presenter, and the
 * four network and data display hooks do nothing here.
 */
package com.torvetro.messenger.ui.app

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.utils.ErrorMessagesHandler
import org.koin.android.ext.android.inject

abstract class BaseFragment<out T: BasePresenter<*>> : Fragment(), BaseView<T> {

    override var errorMessagesHandler: ErrorMessagesHandler? = null
    override var firebaseAnalytics: FirebaseAnalytics? = null

    val socketControl: SocketControl by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        socketControl.fragment = this
        // If the fragment has no activity at this point, the handler and analytics stay null, so
        // the later ?. calls and any error messages are skipped.
        if (isAdded && activity != null) {
            errorMessagesHandler =
                ErrorMessagesHandler(activity!!, activity!!.findViewById(android.R.id.content))
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
        }
    }

    override fun onResume() {
        super.onResume()
        errorMessagesHandler?.enableHandler()
    }

    override fun onPause() {
        super.onPause()
        // Stopping on pause means the presenter's default stop cancels its pending IO call while
        // the fragment is not in the foreground.
        presenter.stop()
        errorMessagesHandler?.cancelHandler()
    }

    // BaseFragment subclasses provide the presenter
    abstract override val presenter: T

    private var bar: Snackbar? = null

    override fun pullDataAfterDisconnection() {

    }

    override fun displayNoNetwork() {

    }

    override fun displayNoData() {

    }

    override fun displayNoNetworkNoData() {

    }

}
