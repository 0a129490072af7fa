// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting service's entry point: it takes
// the kits and does nothing with them.
package io.fabric.sdk.android

import android.content.Context

/** A service that Fabric.with starts. */
abstract class Kit

object Fabric {

    /**
     * Returns nothing, unlike Fabric's with, which returns the Fabric instance.
     */
    fun with(context: Context, vararg kits: Kit) {}
}
