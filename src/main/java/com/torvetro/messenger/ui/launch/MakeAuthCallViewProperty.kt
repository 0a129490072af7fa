/*
 * Mutable property reference to LaunchPresenter.view that reads and writes the property through a
 * cast receiver, built the same way as LoginViewProperty.
 */
package com.torvetro.messenger.ui.launch

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MakeAuthCallViewProperty(presenter: LaunchPresenter) : MutablePropertyReference0Impl(presenter, LaunchPresenter::class.java, "view", "getView()Lcom/torvetro/messenger/ui/launch/LaunchContract\$View;", 0) {

    override fun get(): Any? {
        return (this.receiver as LaunchPresenter).view
    }

    override fun set(value: Any?) {
        (this.receiver as LaunchPresenter).view = value as LaunchContract.View
    }
}
