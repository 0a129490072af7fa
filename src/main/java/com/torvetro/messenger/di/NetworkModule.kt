/*
 * Registers the shared Retrofit client and socket controller as Koin singletons that other modules
 * resolve.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.network.NetworkProvider
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.StaticPreferences
import io.objectbox.BoxStore
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

val networkModule = applicationContext {
    // The base URL is read only when this singleton is first built, so later preference changes
    // never reach it.
    bean<Retrofit> { NetworkProvider.RETROFIT.create(StaticPreferences.baseUrlMessenger) }
    bean { SocketControl(get<BoxStore>()) }
}
