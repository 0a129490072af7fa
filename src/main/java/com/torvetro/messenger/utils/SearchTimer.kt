/*
 * Debounces search input: each reset cancels the countdown and starts a new 1.5-second one. Only
 * when a countdown runs out is the latest query passed to the listener.
 */
package com.torvetro.messenger.utils

import android.os.CountDownTimer

class SearchTimer(val listener: OnTimerFinishListener) : CountDownTimer(1500, 50) {
    interface OnTimerFinishListener {
        fun onFinish(query: String)
    }

    var query: String = ""

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        listener.onFinish(query)
    }

    fun reset(query: String) {
        cancel()
        this.query = query
        start()
    }


}
