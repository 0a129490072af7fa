// Stand-in for Koin 0.9's DSL receiver (org.koin.dsl.context.Context): bean and get.
package org.koin.dsl.context

import org.koin.standalone.StandAloneContext

class Context internal constructor(@PublishedApi internal val definitions: MutableMap<Class<*>, () -> Any>) {

    /**
     * Declares a lazy singleton, registered under the static result type of [definition]. A later
     * declaration for the same type replaces an earlier one.
     */
    inline fun <reified T : Any> bean(noinline definition: () -> T) {
        definitions[T::class.java] = definition
    }

    /** Resolves the running instance of type [T] from every started module. */
    inline fun <reified T : Any> get(): T = StandAloneContext.resolve(T::class.java)
}
