// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.LineManager and Line of the Mapbox
// annotation plugin (built on the native Maps SDK, can't run on the JVM): keeps the lines created,
// by id; nothing is drawn, so updateSource has nothing to push.
package com.mapbox.mapboxsdk.plugins.annotation

import androidx.collection.LongSparseArray
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class Line internal constructor(val id: Long, val latLngs: List<LatLng>, val lineColor: String?, val lineWidth: Float?)

class LineManager(mapView: MapView, mapboxMap: MapboxMap, style: Style) {
    val annotations = LongSparseArray<Line>()
    private var nextId = 0L

    fun create(options: LineOptions): Line {
        val line = Line(nextId++, options.latLngs, options.color, options.width)
        annotations.put(line.id, line)
        return line
    }

    fun updateSource() {}

    fun onDestroy() {
        annotations.clear()
    }
}
