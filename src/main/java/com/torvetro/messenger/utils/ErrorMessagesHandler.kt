package com.torvetro.messenger.utils

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.torvetro.messenger.R

/**
 * Shows network, timeout and login errors that other objects post as messages. The no-argument
 * Handler constructor binds to the looper of the thread that creates it.
 */
class ErrorMessagesHandler(val context: Context, val view: View) : Handler() {

    private var isCanceled = false

    /**
     * Cancel the handling of all messages. This is to be used when we do not
     * wish any error messages sent from other objects to be displayed by this
     * handler. Once disabled, error messages can be enabled again through the
     * enableHandler method.
     */
    fun cancelHandler() {
        isCanceled = true
    }

    /**
     * Re-enable the handling of error messages. Once the handler is "cancelled"
     * it must be re-enabled in order to handle messages again.
     */
    fun enableHandler() {
        isCanceled = false
    }

    fun obtainMessage(what: Int, obj: Any?, throwable: Throwable?): Message {
        return this.obtainMessage(what, obj)
    }

    override fun handleMessage(msg: Message) {
        // Messages that arrive while cancelled are consumed and dropped, not kept for later.
        if (!isCanceled) {
            when (msg.what) {
                // A null obj gives the general text; otherwise obj's toString fills the specific
                // message's format argument.
                NETWORK_ERROR_MSG -> if (msg.obj == null) {
                    Toast.makeText(context,
                            R.string.network_error_general_message,
                            Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, String.format(context.resources
                            .getString(R.string.network_error_specific_message),
                            msg.obj.toString()), Toast.LENGTH_LONG).show()
                }
                SERVER_TIMEOUT_MSG -> Snackbar.make(view,
                        R.string.server_timeout_error_message_short,
                        Snackbar.LENGTH_SHORT)
                        .setAction(R.string.snackbar_got_it) { }.show()
                EMAIL_PASSWORD_INVALID_MESSAGE -> Toast.makeText(context,
                        R.string.login_error_message,
                        Toast.LENGTH_LONG).show()
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * The what codes senders must use; any other code is passed on to Handler's default handling.
     */
    companion object {
        const val NETWORK_ERROR_MSG = 1146
        const val SERVER_TIMEOUT_MSG = 1147
        const val EMAIL_PASSWORD_INVALID_MESSAGE = 1148
    }

}
