// Stand-in for com.mapbox.mapboxsdk.location.modes.RenderMode of the Mapbox Maps SDK (native,
// can't run on the JVM).
package com.mapbox.mapboxsdk.location.modes

object RenderMode {
    const val NORMAL = 18
}
