// Stand-in for com.mapbox.mapboxsdk.geometry.LatLng of the Mapbox Maps SDK (native, can't run on
// the JVM). Equal coordinates give equal objects, as the app relies on.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
