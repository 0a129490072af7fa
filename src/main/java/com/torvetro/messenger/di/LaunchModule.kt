/*
 * Koin module that builds the launch and login graph: a Retrofit-made service, two presenters
 * exposed as their contract interfaces, and a network handler, each a singleton.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.launch.LaunchContract
import com.torvetro.messenger.ui.launch.LaunchPresenter
import com.torvetro.messenger.ui.launch.LaunchService
import com.torvetro.messenger.ui.launch.LoginContract
import com.torvetro.messenger.ui.launch.LoginNetworkHandler
import com.torvetro.messenger.ui.launch.LoginPresenter
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

/**
 * Each get() is resolved by type when first needed, so a Retrofit bean must be in the context.
 */
val launchModule = applicationContext {
    //Services
    bean { get<Retrofit>().create(LaunchService::class.java) }

    //Presentation layer.
    bean { LaunchPresenter(get(), get(), get()) as LaunchContract.Presenter }
    // The cast binds the bean under the contract type, so callers must request
    // LoginContract.Presenter, not LoginPresenter.
    bean { LoginPresenter(get()) as LoginContract.Presenter }

    //Network Handler
    bean { LoginNetworkHandler(get(), get()) }
}
