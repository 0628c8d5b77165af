/*
 * Room row recording that one scene was seen, keyed by scene name.
 */
package ru.zalrolio.android.guide.db.seen_scenes

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SeenSceneIndex(
    @PrimaryKey val sceneName: String
)
