// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdateFactory and CameraUpdate of the Mapbox Maps
// SDK (native, can't run on the JVM). Bounds are fitted with the stand-in's linear projection.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

fun interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    /**
     * Centres the box and takes the largest zoom at which it fits the view less the padding on
     * each side; a view not yet measured keeps the present zoom.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val center = LatLng((bounds.latitudeNorth + bounds.latitudeSouth) / 2,
                (bounds.longitudeEast + bounds.longitudeWest) / 2)
        val width = map.projection.width - 2 * padding
        val height = map.projection.height - 2 * padding
        val zoom = if (width > 0 && height > 0) {
            val fit = min(width / max(bounds.longitudeEast - bounds.longitudeWest, 1e-9),
                    height / max(bounds.latitudeNorth - bounds.latitudeSouth, 1e-9))
            log2(fit / Projection.pixelsPerDegree(0.0)).coerceIn(0.0, Projection.MAX_ZOOM)
        } else {
            map.cameraPosition.zoom
        }
        CameraPosition(center, zoom)
    }
}
