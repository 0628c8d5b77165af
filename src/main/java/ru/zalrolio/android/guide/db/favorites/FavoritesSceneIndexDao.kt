/*
 * Room data access for favorite scene rows: add, remove, list, and count matches by name.
 */
package ru.zalrolio.android.guide.db.favorites

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FavoritesSceneIndexDao {

    /**
     * With the default abort strategy, inserting a name that is already stored throws a constraint
     * error.
     */
    @Insert
    fun insert(favorite: FavoritesSceneIndex)

    @Delete
    fun delete(favorite: FavoritesSceneIndex)

    @Query("SELECT * FROM FavoritesSceneIndex")
    fun getAll(): List<FavoritesSceneIndex>

    /**
     * Returns 1 or 0, because sceneName is the primary key.
     */
    @Query("SELECT count(*) FROM FavoritesSceneIndex WHERE sceneName = :sceneName")
    fun isSceneFavorite(sceneName: String): Int
}
