/*
 * Handles a scheduled job by logging it and doing no further work.
 */
package com.torvetro.messenger.service

import android.util.Log

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

class MessengerJobService : JobService() {

    companion object {

        private var TAG = "MyJobService"
    }

    /**
     * Returning false reports the job as already finished, with no work left running.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "Performing long running task in scheduled job")
        // TODO: add long running job here
        return false
    }

    /**
     * Returning false asks that the stopped job not be rescheduled.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        return false
    }
}
