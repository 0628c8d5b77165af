// Stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Maps SDK (native, can't run on the
// JVM): a plain view that hands out one MapboxMap, keeps its camera across recreation and passes
// taps to the map's click listeners. Layout attributes of the real view are ignored.
package com.mapbox.mapboxsdk.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val map = MapboxMap(this)
    private var destroyed = false

    /** The map is handed out on a later main-thread turn, never after onDestroy. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) callback.onMapReady(map)
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(CAMERA_KEY)?.let {
            map.cameraPosition = CameraPosition(LatLng(it[0], it[1]), it[2])
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map.cameraPosition
        outState.putDoubleArray(CAMERA_KEY, doubleArrayOf(camera.target.latitude, camera.target.longitude, camera.zoom))
    }

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onLowMemory() {}

    fun onDestroy() {
        destroyed = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.onTap(PointF(event.x, event.y))
        return true
    }

    private companion object {
        const val CAMERA_KEY = "stand_in_map_camera"
    }
}
