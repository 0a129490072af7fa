/*
 * Provides the settings presenter as one shared Koin singleton, keyed by its contract interface.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.app.SettingsContract
import com.torvetro.messenger.ui.app.SettingsPresenter
import org.koin.dsl.module.applicationContext

val settingsModule = applicationContext {

    bean { SettingsPresenter(get()) as SettingsContract.Presenter }

}
