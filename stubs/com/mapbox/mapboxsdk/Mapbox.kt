// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK, a native GL renderer that
// can't run on the JVM. Only the member the app calls; there is no native library to set up.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @JvmStatic
    fun getInstance(context: Context, accessToken: String?): Mapbox = this
}
