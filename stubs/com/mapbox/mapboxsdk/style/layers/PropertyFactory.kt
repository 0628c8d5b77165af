// Stand-in for com.mapbox.mapboxsdk.style.layers.PropertyFactory and PropertyValue of the Mapbox
// Maps SDK (native, can't run on the JVM): named layer property values.
package com.mapbox.mapboxsdk.style.layers

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic
    fun iconImage(value: String) = PropertyValue("icon-image", value)

    @JvmStatic
    fun iconPadding(value: Float) = PropertyValue("icon-padding", value)

    @JvmStatic
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
}
