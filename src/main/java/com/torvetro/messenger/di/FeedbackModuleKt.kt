/*
 * Registers FeedbackPresenter as a Koin singleton under FeedbackContract.Presenter, resolving both
 * constructor arguments by type from the container.
 */
@file:JvmName("FeedbackModuleKt")

package com.torvetro.messenger.di

import com.torvetro.messenger.ui.feedback.FeedbackContract
import com.torvetro.messenger.ui.feedback.FeedbackPresenter
import org.koin.dsl.module.applicationContext

val feedbackModule = applicationContext {
    bean { FeedbackPresenter(get(), get()) as FeedbackContract.Presenter}
}
