// Stand-in for com.mapbox.mapboxsdk.camera.CameraPosition of the Mapbox Maps SDK (native, can't
// run on the JVM): the map centre and zoom.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

data class CameraPosition(val target: LatLng, val zoom: Double) {

    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0.0

        fun target(target: LatLng) = apply { this.target = target }

        fun zoom(zoom: Double) = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }
}
