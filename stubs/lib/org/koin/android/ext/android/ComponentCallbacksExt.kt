// Stand-in for Koin 0.9's Android entry points (org.koin.android.ext.android): startKoin and the
// `by inject()` delegate for Application, Activity, Fragment and Service.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

fun Application.startKoin(application: Application, modules: List<Module>) {
    StandAloneContext.application = application
    StandAloneContext.startKoin(modules)
}

/** Lazily resolves [T] on first access. */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> =
        lazy { StandAloneContext.resolve(T::class.java) }
