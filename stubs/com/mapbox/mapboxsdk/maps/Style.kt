// Stand-in for com.mapbox.mapboxsdk.maps.Style of the Mapbox Maps SDK (native, can't run on the
// JVM): keeps the images, layers and sources the app adds, so they can be read back.
package com.mapbox.mapboxsdk.maps

import android.graphics.drawable.Drawable
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class Style internal constructor(val uri: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    val images = LinkedHashMap<String, Drawable>()
    val layers = ArrayList<SymbolLayer>()
    val sources = LinkedHashMap<String, GeoJsonSource>()

    fun addImage(name: String, image: Drawable) {
        images[name] = image
    }

    fun addLayer(layer: SymbolLayer) {
        layers.add(layer)
    }

    fun addSource(source: GeoJsonSource) {
        sources[source.id] = source
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getSourceAs(sourceId: String): T? = sources[sourceId] as T?
}
