/*
 * Registers the schools list presenter as a Koin singleton.
 */
package com.torvetro.messenger.di

import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListContract
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListPresenter
import org.koin.dsl.module.applicationContext

val schoolsListModule = applicationContext {


    // Each get() resolves one constructor argument by its type.
    bean { SchoolsListPresenter(get(), get(), get()) as SchoolsListContract.Presenter }

}
