package ru.zalrolio.android.guide.view.utils

import com.mapbox.mapboxsdk.geometry.LatLng
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup

/**
 * Map points of the scenes whose lat and lng both parse; other scenes are left out.
 */
fun Collection<Scene>.points(): List<LatLng> = mapNotNull { scene ->
    val lat = scene.lat?.toDoubleOrNull()
    val lng = scene.lng?.toDoubleOrNull()
    if (lat == null || lng == null) null else LatLng(lat, lng)
}

/**
 * Groups first, then scenes, each ordered by position.
 */
fun sortData(groups: List<SceneGroup>, scenes: List<Scene>): List<Any> =
    groups.sortedBy { it.position } + scenes.sortedBy { it.position }
