// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource of the Mapbox Maps SDK (native,
// can't run on the JVM): keeps the features last given to it.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection

class GeoJsonSource(val id: String) {
    var features: List<Feature> = emptyList()
        private set

    fun setGeoJson(featureCollection: FeatureCollection) {
        features = featureCollection.features().orEmpty()
    }
}
