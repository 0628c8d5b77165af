// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.LineOptions of the Mapbox annotation plugin
// (built on the native Maps SDK, can't run on the JVM).
package com.mapbox.mapboxsdk.plugins.annotation

import com.mapbox.mapboxsdk.geometry.LatLng

class LineOptions {
    internal var latLngs: List<LatLng> = emptyList()
    internal var color: String? = null
    internal var width: Float? = null

    fun withLatLngs(latLngs: List<LatLng>) = apply { this.latLngs = ArrayList(latLngs) }

    fun withLineColor(color: String) = apply { this.color = color }

    fun withLineWidth(width: Float) = apply { this.width = width }
}
