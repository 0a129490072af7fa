/*
 * Registers Koin singletons for the messages screen: a presenter and a Retrofit-built service that
 * the presenter receives.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.chat.messages.MessagesContract
import com.torvetro.messenger.ui.chat.messages.MessagesPresenter
import com.torvetro.messenger.ui.chat.messages.MessagesService
import io.objectbox.BoxStore
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

val messagesModule = applicationContext {
    // The cast registers the presenter only under MessagesContract.FragPresenter, so callers must
    // request that type; BoxStore must be registered by another loaded module.
    bean { MessagesPresenter(get<BoxStore>(), get<MessagesService>()) as MessagesContract.FragPresenter }
    bean { get<Retrofit>().create(MessagesService::class.java) }
}
