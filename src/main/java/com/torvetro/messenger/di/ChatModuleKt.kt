/*
 * Registers the chat screen's presenters and its ChatService API as Koin singletons, binding each
 * presenter under its contract interface so views inject it by that type.
 */
@file:JvmName("ChatModuleKt")

package com.torvetro.messenger.di

import com.torvetro.messenger.ui.chat.ChatContract
import com.torvetro.messenger.ui.chat.ChatPresenter
import com.torvetro.messenger.ui.chat.ChatService
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchContract
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchPresenter
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

val chatModule = applicationContext {
    bean { ChatPresenter(get()) as ChatContract.Presenter }
    bean { RecipientSearchPresenter(get()) as RecipientSearchContract.Presenter}
    // Needs a Retrofit bean from another module; if none is loaded, this fails on first injection.
    bean { get<Retrofit>().create(ChatService::class.java) }
}
