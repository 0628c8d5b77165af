/*
 * A scene list holder that also keeps lookup maps by scene name and by latitude and longitude
 * pair. Every assignment rebuilds both maps under one lock, so lookups from any thread see a
 * consistent index.
 */
package ru.zalrolio.android.guide.data

import androidx.lifecycle.MutableLiveData
import ru.zalrolio.android.network.data.scene.Scene

class ScenesData : MutableLiveData<List<Scene>>() {
    private val locker = Any()
    private val scenesByName = HashMap<String?, Scene>()
    private val scenesByLatLng = HashMap<Pair<Double, Double>, Scene>()

    override fun setValue(value: List<Scene>?) {
        synchronized(locker) {
            // The maps are rebuilt before observers are notified, so an observer calling scene()
            // sees the new data.
            initMapping(value)
            super.setValue(value)
        }
    }

    fun scene(sceneName: String): Scene? {
        synchronized(locker) {
            return scenesByName[sceneName]
        }
    }

    fun scene(sceneCoordinates: Pair<Double, Double>): Scene? {
        synchronized(locker) {
            // Coordinates must match exactly as doubles; a nearby point returns null.
            return scenesByLatLng[sceneCoordinates]
        }
    }

    private fun initMapping(value: List<Scene>?) {
        synchronized(locker) {
            scenesByLatLng.clear()
            scenesByName.clear()
            // When names repeat, the later scene replaces the earlier one, and a repeated
            // coordinate pair does the same.
            scenesByName.putAll(value.orEmpty().associateBy { it.name })
            // Scenes with missing or unparsable coordinates are left out of the coordinate index
            scenesByLatLng.putAll(value.orEmpty().mapNotNull {
                try {
                    Pair(it.lat!!.toDouble(), it.lng!!.toDouble()) to it
                } catch (ex: Exception) {
                    null
                }
            }.toMap())
        }
    }
}
