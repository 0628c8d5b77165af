// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMapOptions of the Mapbox Maps SDK (native, can't
// run on the JVM): holds the camera given to it.
package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.camera.CameraPosition

class MapboxMapOptions {
    var camera: CameraPosition? = null
        private set

    fun camera(cameraPosition: CameraPosition) = apply { camera = cameraPosition }
}
