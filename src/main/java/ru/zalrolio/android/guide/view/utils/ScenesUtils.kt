package ru.zalrolio.android.guide.view.utils

import com.mapbox.mapboxsdk.geometry.LatLng
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

/**
 * Map points of the scenes whose lat and lng both parse; other scenes are left out.
 */
fun Collection<Scene?>.points(): List<LatLng> = mapNotNull { scene ->
    val lat = scene?.lat?.toDoubleOrNull()
    val lng = scene?.lng?.toDoubleOrNull()
    if (lat == null || lng == null) null else LatLng(lat, lng)
}

/**
 * Scenes directly in the group, as Repository.getScenes(group) selects them.
 */
fun scenes(group: SceneGroup, allScenes: List<Scene>): List<Scene> =
    allScenes.filter { it.parent == group.name }

/**
 * Scenes carrying the tag; a tag without a name has none.
 */
fun scenes(tag: SceneTag, allScenes: List<Scene>): List<Scene> {
    if (tag.name == null) return listOf()
    return allScenes.filter { it.sceneTags?.contains(tag) == true }
}

/**
 * Groups first, then scenes, each ordered by position.
 */
fun sortData(groups: List<SceneGroup>, scenes: List<Scene>): List<Any> =
    groups.sortedBy { it.position } + scenes.sortedBy { it.position }
