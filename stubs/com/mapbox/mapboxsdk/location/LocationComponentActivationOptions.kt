// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentActivationOptions of the Mapbox Maps
// SDK (native, can't run on the JVM).
package com.mapbox.mapboxsdk.location

import android.content.Context
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentActivationOptions private constructor(internal val options: LocationComponentOptions) {

    /**
     * The style is ignored here, while the SDK's builder keeps it and will not build with a style
     * that is not fully loaded.
     */
    class Builder internal constructor(private val context: Context, style: Style) {
        private var options: LocationComponentOptions? = null

        fun locationComponentOptions(options: LocationComponentOptions) = apply { this.options = options }

        fun build() = LocationComponentActivationOptions(options ?: LocationComponentOptions.builder(context).build())
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}
