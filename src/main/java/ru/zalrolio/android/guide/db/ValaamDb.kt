/*
 * Room database holding the favorite and seen scene tables, reached through one cached instance
 * from getDb. Main-thread queries are allowed, so callers may run DAO calls synchronously.
 */
package ru.zalrolio.android.guide.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndex
import ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndexDao
import ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndex
import ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndexDao

/**
 * Both entities are in schema version 1, so changing either one needs a version bump for Room to
 * accept it.
 */
@Database(entities = [FavoritesSceneIndex::class, SeenSceneIndex::class], version = 1, exportSchema = false)
abstract class ValaamDb : RoomDatabase() {

    abstract fun favoriteScenesIndexDao(): FavoritesSceneIndexDao

    abstract fun seenScenesIndexDao(): SeenSceneIndexDao

    companion object {

        private var instance: ValaamDb? = null

        fun getDb(context: Context) : ValaamDb{
            // The database is built on the first call, and later calls return the cached instance.
            if (instance == null) {
                synchronized(ValaamDb::class) {
                    // The application context keeps the cached database from holding onto the
                    // caller's context.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        ValaamDb::class.java,
                        "valaam_db"
                    )
                        .allowMainThreadQueries()
                        .build()
                }
            }
            return instance!!
        }

        /**
         * Clears only the cached reference, so the next getDb call builds a new instance.
         */
        fun destroyDb() {
            instance = null
        }
    }
}
