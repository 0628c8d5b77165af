// Stand-in for com.mapbox.mapboxsdk.utils.ColorUtils of the Mapbox Maps SDK (native, can't run on
// the JVM): an ARGB colour as a CSS rgba() string.
package com.mapbox.mapboxsdk.utils

import android.graphics.Color
import java.util.Locale

object ColorUtils {
    @JvmStatic
    fun colorToRgbaString(color: Int): String = String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f)
}
