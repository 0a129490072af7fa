// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher): the Service a job
// runs in. Nothing in this app schedules a job.
package com.firebase.jobdispatcher

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class JobService : Service() {

    /** Returns whether work is still going on for [job]. */
    abstract fun onStartJob(job: JobParameters): Boolean

    /** Returns whether [job] should be run again. */
    abstract fun onStopJob(job: JobParameters): Boolean

    /**
     * Returns null here; the library's JobService returns its own binder.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
