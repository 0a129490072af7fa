/*
 * Tells Espresso to hold test steps until the wrapped HomeActivity reports it has been created. It
 * counts as idle only after Espresso has registered its callback, and each idle poll that finds it
 * idle also fires that callback.
 */
package com.torvetro.messenger.espresso

import androidx.test.espresso.IdlingResource
import com.torvetro.messenger.ui.main.HomeActivity

class HomeActivityIdlingResource(private val activity: HomeActivity?) :
    IdlingResource {

    private var callback: IdlingResource.ResourceCallback? = null

    /**
     * A null activity or a missing callback keeps the resource busy, whatever state the activity
     * is in.
     */
    private fun isIdle(): Boolean {
        return activity != null && callback != null && activity.isActivityCreated()
    }

    override fun isIdleNow(): Boolean {
        if (isIdle() && callback != null && callback != null) {
            callback!!.onTransitionToIdle()
        }
        return isIdle()
    }

    override fun registerIdleTransitionCallback(resourceCallback: IdlingResource.ResourceCallback) {
        this.callback = resourceCallback
    }

    override fun getName(): String {
        return "HomeActivityIdleName"
    }
}
