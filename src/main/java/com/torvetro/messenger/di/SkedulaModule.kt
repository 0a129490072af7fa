package com.torvetro.messenger.di

import com.torvetro.messenger.network.NetworkProvider
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.utils.SkedulaService
import org.koin.dsl.module.applicationContext

/**
 * Defines and organises methods responsible for instantiating relevant modules required for the skedula web api
 */
    val skedulaModule = applicationContext {

        // SkedulaService
        bean {
            // Each bean is a single instance, so the Retrofit client and service are built once
            // against the Skedula base URL read when first resolved.
            NetworkProvider.RETROFIT.create(StaticPreferences.baseUrlSkedula)
                .create(SkedulaService::class.java)
        }
    }
