// Stand-in for Crashlytics (com.crashlytics.android.core.CrashlyticsCore): crash reporting is a
// service this app cannot reach here; the kit only accepts its configuration.
package com.crashlytics.android.core

import io.fabric.sdk.android.Kit

class CrashlyticsCore private constructor() : Kit() {

    class Builder {

        /**
         * The flag is ignored here; in Crashlytics, true turns crash reporting off.
         */
        fun disabled(isDisabled: Boolean): Builder = this

        fun build(): CrashlyticsCore = CrashlyticsCore()
    }
}
