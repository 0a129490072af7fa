/*
 * Registers Koin singletons for the notification screens: two presenters bound to their contract
 * interfaces and a Retrofit-built service.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.notifications.NotificationsContract
import com.torvetro.messenger.ui.notifications.NotificationsPresenter
import com.torvetro.messenger.ui.notifications.NotificationsService
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSearchContract
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientSearchPresenter
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

val notificationModule = applicationContext {

    // Casting registers this bean under the interface type, which is the type injectors must
    // request.
    bean { NotificationsPresenter(get()) as NotificationsContract.Presenter }

    bean { NotifRecipientSearchPresenter(get()) as NotifRecipientSearchContract.Presenter }

    // Fails to resolve unless a Retrofit bean is loaded in the container.
    bean { get<Retrofit>().create(NotificationsService::class.java) }

}
