// Stand-in for com.mapbox.mapboxsdk.offline.OfflineRegion of the Mapbox Maps SDK (native, can't
// run on the JVM): one row of a map file's regions table.
package com.mapbox.mapboxsdk.offline

class OfflineRegion internal constructor(val id: Long, val name: String?)
