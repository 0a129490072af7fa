// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher): the job a
// JobService is asked to run.
package com.firebase.jobdispatcher

/**
 * Empty here; the library's JobParameters gives the job's tag and extras.
 */
interface JobParameters
