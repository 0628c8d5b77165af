// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent of the Mapbox Maps SDK (native,
// can't run on the JVM): keeps what it is given; it draws no puck.
package com.mapbox.mapboxsdk.location

import com.mapbox.mapboxsdk.location.modes.RenderMode

class LocationComponent internal constructor() {
    lateinit var locationComponentOptions: LocationComponentOptions
        private set
    var isLocationComponentEnabled = false
    var renderMode = RenderMode.NORMAL

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        locationComponentOptions = options.options
    }
}
