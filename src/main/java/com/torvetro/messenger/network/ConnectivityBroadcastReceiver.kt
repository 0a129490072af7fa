/*
 * Passes each received broadcast to Utils.showConnectionStatus together with a flag that records
 * whether the connection was lost. connectionWasLost sets that flag, and it lives in the companion
 * object, so every receiver instance reads the same value.
 */
package com.torvetro.messenger.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.utils.Utils

class ConnectivityBroadcastReceiver(var view: View, var baseActivity: BaseActivity<*>?) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Utils.showConnectionStatus(context, view, connectionHasBeenLost, baseActivity)
    }

    companion object {
        private var connectionHasBeenLost = false

        fun connectionWasLost(lost: Boolean) {
            connectionHasBeenLost = lost
        }
    }
}
