/*
 * Passes each non-null intent it receives to receiveAsyncBroadcast, but only when the receiving
 * context is a BaseActivity.
 */
package com.torvetro.messenger.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torvetro.messenger.ui.app.BaseActivity

class AsyncBroadcastReceiver : BroadcastReceiver() {

    var activity: BaseActivity<*>? = null

    companion object {
        const val asyncAction = "com.torvetro.messenger.AsyncTaskComplete"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other context, or a null intent, makes the broadcast a no-op.
        if (context is BaseActivity<*>) {
            intent?.let { context.receiveAsyncBroadcast(intent) }
        }
    }
}
