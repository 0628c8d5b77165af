// Stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds of the Mapbox Maps SDK (native, can't
// run on the JVM): the box around the included points.
package com.mapbox.mapboxsdk.geometry

data class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double,
                        val latitudeSouth: Double, val longitudeWest: Double) {

    class Builder {
        private val points = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points.addAll(latLngs) }

        fun build() = LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
    }
}
