/*
 * Registers the general search presenter and the HomeService it calls as Koin singletons.
 */
@file:JvmName("GeneralSearchModuleKt")

package com.torvetro.messenger.di

import com.torvetro.messenger.network.NetworkProvider
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.ui.main.search.GeneralSearchContract
import com.torvetro.messenger.ui.main.search.GeneralSearchPresenter
import org.koin.dsl.module.applicationContext

val generalSearchModule = applicationContext {
    // HomeService talks to the messenger base URL, not the shared Retrofit bean
    bean { NetworkProvider.RETROFIT.create(StaticPreferences.baseUrlMessenger).create(HomeService::class.java) }
    // get() resolves the HomeService bean declared above.
    bean { GeneralSearchPresenter(get()) as GeneralSearchContract.Presenter }
}
