/*
 * Room row that marks one scene as a favorite, keyed by scene name.
 */
package ru.zalrolio.android.guide.db.favorites

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FavoritesSceneIndex(
    @PrimaryKey val sceneName: String
)
