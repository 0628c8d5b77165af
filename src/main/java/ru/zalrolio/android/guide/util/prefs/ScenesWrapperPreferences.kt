/*
 * Caches the Scene list as JSON under all_scenes_json in the "all_scenes" preferences file.
 */
package ru.zalrolio.android.guide.util.prefs

import ru.zalrolio.android.network.data.scene.Scene

class ScenesWrapperPreferences : BaseListPreferences<Scene>(Scene::class.java) {
    override val prefName = "all_scenes"
    override val jsonPrefName = "all_scenes_json"
}
