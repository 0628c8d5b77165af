/*
 * Caches the SceneGroup list as JSON under scene_groups_json in the "scene_groups" preferences
 * file.
 */
package ru.zalrolio.android.guide.util.prefs

import ru.zalrolio.android.network.data.scene.SceneGroup

class ScenesGroupsPreferences : BaseListPreferences<SceneGroup>(SceneGroup::class.java) {
    override val prefName = "scene_groups"
    override val jsonPrefName = "scene_groups_json"
}
