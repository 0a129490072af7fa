// Stand-in for Koin 0.9's container (org.koin.standalone): StandAloneContext and the `by inject()`
// delegate, here usable on Activities and Fragments (ComponentCallbacks) as the app calls it.
package org.koin.standalone

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.dsl.context.Context
import org.koin.dsl.module.Module

object StandAloneContext {

    /** Kept across restarts, so androidApplication() still works after startKoin(list). */
    internal var application: Application? = null

    private var definitions: Map<Class<*>, () -> Any> = emptyMap()
    private val instances = HashMap<Class<*>, Any>()

    /** Replaces whatever was running with the beans of [list]; none is created until asked for. */
    @Synchronized
    fun startKoin(list: List<Module>) {
        val declared = LinkedHashMap<Class<*>, () -> Any>()
        list.forEach { Context(declared).apply(it.declare) }
        instances.clear()
        definitions = declared
    }

    @Synchronized
    fun closeKoin() {
        instances.clear()
        definitions = emptyMap()
    }

    @PublishedApi
    @Synchronized
    internal fun <T : Any> resolve(type: Class<T>): T {
        val instance = instances[type] ?: run {
            val definition = definitions[type]
                    ?: throw IllegalStateException("No bean definition found for ${type.name}")
            definition().also { instances[type] = it }
        }
        return type.cast(instance)
    }
}

/** Lazily resolves [T] on first access. */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> =
        lazy { StandAloneContext.resolve(T::class.java) }
