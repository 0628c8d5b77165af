// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentOptions of the Mapbox Maps SDK
// (native, can't run on the JVM): the options the app sets.
package com.mapbox.mapboxsdk.location

import android.content.Context
import androidx.annotation.DrawableRes

class LocationComponentOptions private constructor(val elevation: Float, private val foreground: Int) {

    @DrawableRes
    fun foregroundDrawable() = foreground

    class Builder internal constructor() {
        private var elevation = 0f
        private var foreground = 0

        fun elevation(elevation: Float) = apply { this.elevation = elevation }

        fun foregroundDrawable(@DrawableRes drawable: Int) = apply { foreground = drawable }

        fun build() = LocationComponentOptions(elevation, foreground)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}
