/*
 * Room data access for seen scene rows: insert, delete by primary key, and list all rows.
 */
package ru.zalrolio.android.guide.db.seen_scenes

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SeenSceneIndexDao {

    /**
     * Inserting a name that is already stored aborts with a constraint error.
     */
    @Insert
    fun insert(seenScene: SeenSceneIndex)

    @Delete
    fun delete(seenScene: SeenSceneIndex)

    @Query("SELECT * FROM SeenSceneIndex")
    fun getAll(): List<SeenSceneIndex>
}
