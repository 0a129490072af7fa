/*
 * Koin module wiring the notification composer presenter and its Retrofit-generated service as
 * singletons.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationsComposerContract
import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationsComposerPresenter
import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationsComposerService

import org.koin.dsl.module.applicationContext

import retrofit2.Retrofit

val notificationComposerModule = applicationContext {

    bean {
        // The cast registers the presenter under its contract type, so injections of FragPresenter
        // resolve to it; both arguments are resolved by type.
        NotificationsComposerPresenter(
            get()
            , get()
        ) as NotificationsComposerContract.FragPresenter
    }

    // Needs a Retrofit definition resolvable in this context.
    bean { get<Retrofit>().create(NotificationsComposerService::class.java) }
}
