package com.torvetro.messenger.di

import com.torvetro.messenger.ui.MyObjectBox
import com.torvetro.messenger.ui.main.HomeContract
import com.torvetro.messenger.ui.main.HomePresenter
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.ui.main.announcements.AnnouncementContract
import com.torvetro.messenger.ui.main.announcements.AnnouncementPresenter
import com.torvetro.messenger.ui.main.channels.ChannelsContract
import com.torvetro.messenger.ui.main.channels.ChannelsPresenter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.notifications.NotificationContract
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationsPresenter
import io.objectbox.BoxStore
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.applicationContext
import retrofit2.Retrofit

/**
 * Koin module for the home screen. Every entry is a `bean`, so each is created once and shared.
 * Resolution is by type, so each presenter is cast to the interface that consumers request.
 */
val homeModule = applicationContext {

  bean { HomePresenter(get(), get(), get(), get()) as HomeContract.Presenter }

  bean { ChannelsPresenter(get(), get(), get()) as ChannelsContract.Presenter }
  // Depends on the BoxStore bean below. Koin resolves it on first request, so declaration order
  // within the module does not matter.
  bean { get<BoxStore>().boxFor(ChannelModel::class.java) }

  bean { NotificationsPresenter(get(), get()) as NotificationContract.Presenter }
  bean { get<BoxStore>().boxFor(NotificationModel::class.java) }

  bean {
    // Single BoxStore bound to the application context. Both Box beans above are taken from it.
    MyObjectBox.builder()
        .androidContext(androidApplication())
        // ObjectBox debug flags bit mask
        .debugFlags(12)
        .build()
  }


  // Needs a Retrofit bean from another module.
  bean { get<Retrofit>().create(HomeService::class.java) }

  bean { AnnouncementPresenter(get(), get()) as AnnouncementContract.Presenter }


}
