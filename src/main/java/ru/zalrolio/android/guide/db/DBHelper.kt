/*
 * Records scene names as seen or favorite in the injected database and reads them back. Writes are
 * launched on the IO dispatcher and return at once without reporting completion. Reads come in two
 * forms. The Sync versions query on the caller's thread. The callback versions run that query on
 * IO and then hand the result to the callback on the Main dispatcher.
 */
package ru.zalrolio.android.guide.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndex
import ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndex
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.network.data.scene.Scene
import timber.log.Timber

class DBHelper : KoinComponent {
    /**
     * Koin's inject() is lazy, so the database is resolved on first use rather than at
     * construction.
     */
    private val db: ValaamDb by inject()

    /**
     * Fire-and-forget: a caller cannot tell when the insert has finished.
     */
    fun markSceneSeen(sceneName: String) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Adding to favorites: $sceneName")
            db.seenScenesIndexDao().insert(SeenSceneIndex(sceneName))
        }
    }

    /**
     * Wraps the Sync version so the query stays off the main thread while the callback still runs
     * on Main.
     */
    fun getScenesFromSeen(onDataLoaded: OnDataLoaded<List<String>>) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Get All favorites")
            val list = getScenesFromSeenSync()
            withContext(Dispatchers.Main) {
                onDataLoaded.onDataLoaded(list)
            }
        }
    }

    /**
     * Runs the query on whatever thread calls it and returns only the names from the stored rows.
     */
    fun getScenesFromSeenSync(): List<String> {
        Timber.d("Get All favorites sync")
        return db.seenScenesIndexDao().getAll().map { it.sceneName }
    }

    fun addSceneToFavorites(sceneName: String) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Adding to favorites: $sceneName")
            db.favoriteScenesIndexDao().insert(FavoritesSceneIndex(sceneName))
        }
    }

    /**
     * Builds an index entry from the name alone for the delete.
     */
    fun removeSceneFromFavorites(sceneName: String) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Remove from favorites: $sceneName")
            db.favoriteScenesIndexDao().delete(FavoritesSceneIndex(sceneName))
        }
    }

    fun getScenesFromFavorites(onDataLoaded: OnDataLoaded<List<String>>) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Get All favorites")
            val list = getScenesFromFavoritesSync()
            withContext(Dispatchers.Main) {
                onDataLoaded.onDataLoaded(list)
            }
        }
    }

    fun getScenesFromFavoritesSync(): List<String> {
        Timber.d("Get All favorites sync")
        return db.favoriteScenesIndexDao().getAll().map { it.sceneName }
    }

    /**
     * Every path ends with exactly one callback on Main, whether the scene has a name or not.
     */
    fun isSceneFavorite(scene: Scene, onDataLoaded: OnDataLoaded<Boolean>) {
        GlobalScope.handled(Dispatchers.IO) {
            Timber.d("Is scene favorite")

            val sceneName = scene.name
            // A scene without a name can never be a favorite
            if (sceneName.isNullOrBlank()) {
                withContext(Dispatchers.Main) {
                    onDataLoaded.onDataLoaded(false)
                }
                // Leaves the launched block, so no query runs for a null or blank name.
                return@handled
            }

            // The DAO returns a count, so 1 or more gives true and 0 gives false.
            val isFavorite = db.favoriteScenesIndexDao().isSceneFavorite(sceneName) > 0
            withContext(Dispatchers.Main) {
                onDataLoaded.onDataLoaded(isFavorite)
            }
        }
    }
}
