/*
 * Mutable property reference to LaunchPresenter.view, whose get and set cast the receiver and pass
 * reads and writes straight through to that property.
 */
package com.torvetro.messenger.ui.launch

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LoginViewProperty(presenter: LaunchPresenter) : MutablePropertyReference0Impl(presenter,
    LaunchPresenter::class.java, "view", "getView()Lcom/torvetro/messenger/ui/launch/LaunchContract\$View;", 0) {

    override fun get(): Any? {
        return (this.receiver as LaunchPresenter).view
    }

    override fun set(value: Any?) {
        (this.receiver as LaunchPresenter).view = value as LaunchContract.View
    }
}
