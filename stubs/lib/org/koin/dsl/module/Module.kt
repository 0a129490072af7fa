// Stand-in for Koin 0.9's module DSL (org.koin.dsl.module): applicationContext { } and its Module.
package org.koin.dsl.module

import org.koin.dsl.context.Context

/**
 * A declared set of beans. Its body runs only when Koin is started with it, so that every start
 * registers fresh definitions.
 */
class Module internal constructor(internal val declare: Context.() -> Unit)

fun applicationContext(init: Context.() -> Unit): Module = Module(init)
