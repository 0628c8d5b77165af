// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Maps SDK (native, can't run on
// the JVM). Nothing is drawn; it keeps the camera, the style and the click listeners, and answers
// queryRenderedFeatures from the features of the layer's source lying at the screen point.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.math.hypot

class MapboxMap internal constructor(view: MapView) {

    interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = ArrayList<OnMapClickListener>()
    private val styleCallbacks = ArrayList<Style.OnStyleLoaded>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
    val projection = Projection(this, view)
    val locationComponent = LocationComponent()
    var style: Style? = null
        private set

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    /**
     * The style loads on a later main-thread turn, then the callback and any getStyle callbacks
     * waiting for it are called.
     */
    fun setStyle(url: String, callback: Style.OnStyleLoaded) {
        Handler(Looper.getMainLooper()).post {
            val loaded = Style(url)
            style = loaded
            callback.onStyleLoaded(loaded)
            styleCallbacks.forEach { it.onStyleLoaded(loaded) }
            styleCallbacks.clear()
        }
    }

    fun getStyle(callback: Style.OnStyleLoaded) {
        style?.let { callback.onStyleLoaded(it) } ?: styleCallbacks.add(callback)
    }

    /** No animation: the camera is set at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        moveCamera(update)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
    }

    /**
     * Point features of the layers' sources whose marker, drawn centred on the point, covers the
     * screen point.
     */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        return style.layers.filter { it.id in layerIds }.flatMap { layer ->
            style.getSourceAs<GeoJsonSource>(layer.sourceId)?.features.orEmpty().filter { feature ->
                val geometry = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(geometry.latitude(), geometry.longitude()))
                hypot(screen.x - point.x, screen.y - point.y) <= MARKER_RADIUS_PX
            }
        }
    }

    /** A tap on the map view: listeners are called in order until one consumes it. */
    internal fun onTap(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().firstOrNull { it.onMapClick(latLng) }
    }

    private companion object {
        const val MARKER_RADIUS_PX = 24f
    }
}
