/*
 * Koin module providing the notification details presenter and a service interface implemented by
 * Retrofit, each as a singleton.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsContract
import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsPresenter
import com.torvetro.messenger.ui.notificationdetails.NotificationDetailsService

import org.koin.dsl.module.applicationContext

import retrofit2.Retrofit

/**
 * NotificationDetails module
 */
val notificationDetailsModule = applicationContext {

    // NotificationDetails presenter
    bean {
        // The cast binds the presenter to its Presenter contract type; the single argument is
        // resolved by type from the Koin context.
        NotificationDetailsPresenter(
            get()
        ) as NotificationDetailsContract.Presenter
    }

    // NotificationDetails service
    bean { get<Retrofit>().create(NotificationDetailsService::class.java) }
}
