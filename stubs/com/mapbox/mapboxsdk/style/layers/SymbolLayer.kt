// Stand-in for com.mapbox.mapboxsdk.style.layers.SymbolLayer of the Mapbox Maps SDK (native,
// can't run on the JVM): a layer id, its source id and the properties set on it.
package com.mapbox.mapboxsdk.style.layers

class SymbolLayer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun withProperties(vararg values: PropertyValue<*>) = apply {
        values.forEach { properties[it.name] = it.value }
    }
}
