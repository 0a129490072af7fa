// Stand-in for Koin 0.9's androidApplication() (org.koin.android.ext.koin).
package org.koin.android.ext.koin

import android.app.Application
import org.koin.dsl.context.Context
import org.koin.standalone.StandAloneContext

/** The Application given to the Android startKoin. */
fun Context.androidApplication(): Application =
        StandAloneContext.application ?: throw IllegalStateException("Koin was not started with an Application")

