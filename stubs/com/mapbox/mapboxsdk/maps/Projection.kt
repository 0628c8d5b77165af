// Stand-in for com.mapbox.mapboxsdk.maps.Projection of the Mapbox Maps SDK (native, can't run on
// the JVM): a linear projection of latitude and longitude onto the map view's pixels, centred on
// the camera target, 256 px per 360 degrees at zoom 0, doubling with each zoom level.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.pow

class Projection internal constructor(private val map: MapboxMap, private val view: View) {

    internal val width get() = view.width
    internal val height get() = view.height

    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val scale = pixelsPerDegree(camera.zoom)
        return PointF((width / 2 + (latLng.longitude - camera.target.longitude) * scale).toFloat(),
                (height / 2 - (latLng.latitude - camera.target.latitude) * scale).toFloat())
    }

    internal fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val scale = pixelsPerDegree(camera.zoom)
        return LatLng(camera.target.latitude - (point.y - height / 2) / scale,
                camera.target.longitude + (point.x - width / 2) / scale)
    }

    internal companion object {
        const val MAX_ZOOM = 22.0

        fun pixelsPerDegree(zoom: Double) = 256 * 2.0.pow(zoom) / 360
    }
}
