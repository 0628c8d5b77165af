/*
 * Koin module that registers the app's data holders, repository, preferences, Room database and
 * database helper as singletons, plus the locations view model.
 */
package ru.zalrolio.android.guide.di

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.zalrolio.android.guide.data.ExcursionsData
import ru.zalrolio.android.guide.data.GroupsData
import ru.zalrolio.android.guide.data.MediaArchivesData
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.db.ValaamDb
import ru.zalrolio.android.guide.util.prefs.PreferencesHolder
import ru.zalrolio.android.guide.view.fragment.locations.LocationsViewModel

val appModule = module{
    // Each single is created on its first request and then shared.
    single { GroupsData() }
    single { MediaArchivesData() }
    single { ExcursionsData() }
    single { ScenesData() }
    single { Repository() }
    single { PreferencesHolder() }
    // The database is built once through getDb and kept for the life of the container.
    single { ValaamDb.getDb(androidContext().applicationContext) }
    single { DBHelper() }

    // get() resolves the constructor argument by its declared type from this container.
    viewModel { LocationsViewModel(get()) }
}
