package ru.zalrolio.android.guide.data

import android.content.Context
import android.content.ContextWrapper
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import ru.zalrolio.android.guide.App
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.db.ValaamDb

/** Local storage: the preference caches and the Room database across a restart of App. */
@RunWith(RobolectricTestRunner::class)
class StorageTest : AppTestSupport() {

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /** A new App over the same files: new Koin, new Repository reading the caches, new database. */
    private fun restart(): Repository {
        stopKoin()
        ValaamDb.destroyDb()
        val fresh = App()
        // attachBaseContext is protected, so reflection attaches the running app's base context,
        // giving the new App the same files and preferences.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(fresh, app.baseContext)
        fresh.onCreate()
        // Resolved from the Koin context that the new App's onCreate started.
        return get()
    }

    @Test
    fun splashDataAndMarksSurviveRestartCorruptCacheIsDropped() {
        startApp()
        val scenes = get<Repository>().getScenes()
        val groups = get<Repository>().getGroups()
        val excursions = get<ExcursionsData>().value!!
        val media = get<MediaArchivesData>().value!!
        assertEquals(Date(1622538000000), excursions[0].created_at)
        val db = get<DBHelper>()
        db.addSceneToFavorites("sobor")
        db.addSceneToFavorites("pier")
        db.markSceneSeen("garden")
        // Database writes complete in the background, so the test waits for the sync reads to show
        // them before removing one.
        waitUntil { db.getScenesFromFavoritesSync().size == 2 && db.getScenesFromSeenSync().size == 1 }
        db.removeSceneFromFavorites("pier")
        waitUntil { db.getScenesFromFavoritesSync() == listOf("sobor") }

        val repository = restart()
        assertTrue(repository.isCachesLoaded)
        // The sample holds seven scenes, and list equality also checks their order after the
        // restart.
        assertEquals(7, scenes.size)
        assertEquals(scenes, repository.getScenes())
        assertEquals(groups, repository.getGroups())
        assertEquals(excursions, get<ExcursionsData>().value)
        assertEquals(media, get<MediaArchivesData>().value)
        assertEquals(listOf("sobor"), get<DBHelper>().getScenesFromFavoritesSync())
        assertEquals(listOf("garden"), get<DBHelper>().getScenesFromSeenSync())
        assertTrue(app.getDatabasePath("valaam_db").exists())

        // An unreadable scenes cache is dropped: not loaded, the other caches still read
        val prefs = app.getSharedPreferences("all_scenes", Context.MODE_PRIVATE)
        // Truncated JSON that cannot parse; commit writes it synchronously, so the restart reads
        // it.
        prefs.edit().putString("all_scenes_json", "[{\"name\": ").commit()
        val broken = restart()
        // Without scenes, the repository counts as neither cache-loaded nor loaded.
        assertFalse(broken.isCachesLoaded)
        assertFalse(broken.isLoaded())
        assertTrue(broken.getScenes().isEmpty())
        assertEquals(groups, broken.getGroups())
        assertFalse(prefs.contains("all_scenes_json"))
    }
}
