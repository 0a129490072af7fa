package com.torvetro.messenger.di

import com.torvetro.messenger.service.AsyncBroadcastReceiver
import org.koin.dsl.module.applicationContext

/**
 * Contains all utility related modules
 */
val utilModule = applicationContext {
    // Registered as a single instance, so every injection point shares one receiver.
    bean { AsyncBroadcastReceiver() }

}
