/*
 * Shows scenes as three tiers of pins on a Mapbox map in this fragment's layout and passes taps on
 * pins to the parent locations fragment. Once the map and its style load, one symbol layer is set
 * up per tier and a LineManager is created. requestUpdateMap later fills the matching GeoJSON
 * sources from scene lists, fits the camera to the active points and can draw a route through
 * them. Taps are checked against the active layer first, then the inactive one, and mapped back to
 * a scene through the lat and lng properties stored on each feature. Every lifecycle callback is
 * forwarded to the MapView, and the public update methods run through handler.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.ColorUtils

import io.reactivex.disposables.Disposable

import java.util.LinkedList

import kotlinx.android.synthetic.main.fragment_map.*

import org.koin.android.ext.android.inject

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.BaseLocationsFragment
import ru.zalrolio.android.guide.view.utils.GPS_REQUEST_CODE
import ru.zalrolio.android.guide.view.utils.GPS_REQUEST_CODE_MAPBOX
import ru.zalrolio.android.guide.view.utils.LocationDeviceInteractor
import ru.zalrolio.android.guide.view.utils.arePlayServicesAvailable
import ru.zalrolio.android.guide.view.utils.installPlayServices
import ru.zalrolio.android.guide.view.utils.points
import ru.zalrolio.android.guide.view.utils.withLocationPermission
import ru.zalrolio.android.network.data.scene.Scene

import timber.log.Timber

class MapFragment : BaseFragment(), MapboxMap.OnMapClickListener {

    /**
     * Looked up in handleMapClick to turn a tapped feature's stored coordinates back into a scene.
     */
    private val scenesData: ScenesData by inject()
    /**
     * Supplies every known scene when requestUpdateMap is called with useAllPoints set.
     */
    private val repository: Repository by inject()

    /**
     * The image key, layer id and source id of the active-scene tier; updateStyle and addPoints
     * must get the same ids for the pins to render from the filled source.
     */
    private val styleBitmapKey: String = "marker-icon-id"
    private val pointsSourceId: String = "destination-source-id"
    private val pointsLayerId: String = "points-source-id"

    /**
     * The inactive tier, used only when requestUpdateMap asks for all points; its markers are
     * drawn under the active ones.
     */
    private val styleInactiveBitmapKey: String = "inactive-marker-icon-id"
    private val inactivePointsLayerId: String = "inactive-points-source-id"
    private val inactiveSourceId: String = "inactive-points-source-id"

    /**
     * Holds at most one feature, the current scene, drawn with its own pin above both other tiers.
     */
    private val currentSceneLayerId: String = "current-scene-source-id"
    private val currentSceneSourceId: String = "current-scene-source-id"
    private val currentSceneBitmapKey: String = "current-scene-icon-id"

    private lateinit var locationDeviceInteractor: LocationDeviceInteractor
    private var disposable: Disposable? = null

    /**
     * Stays null until the style has loaded in onViewCreated, so route updates requested before
     * that do nothing.
     */
    private var lineManager: LineManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val fragmentRootView = inflater.inflate(R.layout.fragment_map, container, false)
        // MapView needs every lifecycle event forwarded to it, starting with onCreate here; the
        // overrides below pass on the others.
        fragmentRootView.findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        return fragmentRootView
    }

    /**
     * Registers the marker drawable under styleBitmapKey and adds a symbol layer that draws that
     * image for each feature in pointsSourceId. Overlap is allowed, so pins that are close
     * together are all shown rather than some being hidden.
     */
    private fun updateStyle(style: Style, styleBitmapKey: String, @DrawableRes drawable: Int,
                            pointsLayerId: String, pointsSourceId: String) {
        // Throws if the drawable resource cannot be loaded.
        val markerImage = ResourcesCompat.getDrawable(resources, drawable, context?.theme)!!

        style.addImage(styleBitmapKey, markerImage)

        val pointsLayer = SymbolLayer(pointsLayerId, pointsSourceId)
        pointsLayer.withProperties(
                PropertyFactory.iconImage(styleBitmapKey),
                PropertyFactory.iconPadding(resources.getDimension(R.dimen.mapbox_point_padding)),
                PropertyFactory.iconAllowOverlap(true))
        // Each call adds its layer on top of the layers already there, so the call order in
        // onViewCreated sets the drawing order.
        style.addLayer(pointsLayer)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        MapboxMapOptions()
                .camera(CameraPosition.Builder().target(DEFAULT_MAP_CENTER).zoom(CAMERA_DEFAULT_ZOOM).build())

        // The map and its style both load asynchronously. The layers, the LineManager and the
        // permission request are only set up inside the style callback, once the style exists.
        view.findViewById<MapView>(R.id.mapView)?.let { mapView ->
            mapView.getMapAsync { mapboxMap ->

                mapboxMap.addOnMapClickListener(this)

                mapboxMap.setStyle(getString(R.string.mapbox_style_url)) { style ->
                    lineManager = LineManager(mapView, mapboxMap, style)

                    // Called in this order: inactive pins at the bottom, then active pins, then
                    // the current-scene pin on top.
                    updateStyle(style, styleInactiveBitmapKey, R.drawable.map_pin_scene_inactive_background,
                            inactivePointsLayerId, inactiveSourceId)

                    updateStyle(style, styleBitmapKey, R.drawable.map_pin_scene_active_background,
                            pointsLayerId, pointsSourceId)


                    updateStyle(style, currentSceneBitmapKey, R.drawable.pin_active_scene,
                            currentSceneLayerId, currentSceneSourceId)

                    // If permission is already granted, the component is enabled at once.
                    // Otherwise the grant arrives in onRequestPermissionsResult, which calls
                    // enableLocationComponent.
                    withLocationPermission(activity!!, this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                            requestCode = GPS_REQUEST_CODE_MAPBOX) {
                        enableLocationComponent()
                    }
                }
            }
        }
        view.findViewById<AppCompatButton>(R.id.map_find_valaam).setOnClickListener {
            moveCamera(DEFAULT_MAP_CENTER)
        }
        view.findViewById<AppCompatButton>(R.id.map_find_me).setOnClickListener {
            findMe()
        }

        // Compound drawables of the buttons are tinted manually below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // compoundDrawables has a null entry for each side without a drawable, so only the
            // drawables that are present get tinted.
            view.findViewById<AppCompatButton>(R.id.map_find_me).let { button ->
                button.compoundDrawables.forEach { drawable ->
                    if (drawable != null) {
                        DrawableCompat.setTint(drawable,
                                ResourcesCompat.getColor(resources, R.color.colorAccent, activity!!.theme))
                    }
                }
            }
            view.findViewById<AppCompatButton>(R.id.map_find_valaam).let { button ->
                button.compoundDrawables.forEach { drawable ->
                    if (drawable != null) {
                        DrawableCompat.setTint(drawable,
                                ResourcesCompat.getColor(resources, R.color.map_drawable_find_location_tint, activity!!.theme))
                    }
                }
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Unlike moveAndZoomTo, the saved-state check happens before posting, not when the posted
     * block runs.
     */
    fun goToDefault() {
        if (isStateSaved) {
            return
        }
        handler?.post {
            moveCamera(DEFAULT_MAP_CENTER)
        }
    }

    /**
     * Animates over MOVE_CAMERA_DURATION milliseconds. Without a zoom argument it uses
     * CAMERA_DEFAULT_ZOOM, so the find-Valaam button also resets the zoom to 10.
     */
    @SuppressLint("MissingPermission")
    private fun moveCamera(center: LatLng, zoom: Double = CAMERA_DEFAULT_ZOOM) {
        mapView?.getMapAsync { mapboxMap ->
            mapboxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                    .target(center)
                                    .zoom(zoom)
                                    .build()
                    ), MOVE_CAMERA_DURATION
            )
        }
    }

    /**
     * Converts the tapped map coordinate to a screen point and asks only the given layer for the
     * features drawn there.
     */
    private fun handleMapClick(mapboxMap: MapboxMap, pointsLayerId: String, point: LatLng): Boolean {
        val screenPoint = mapboxMap.projection.toScreenLocation(point)
        val features = mapboxMap.queryRenderedFeatures(screenPoint, pointsLayerId)
        if (features.isNotEmpty()) {
            // Get the first feature within the list. One feature == one marker on screen
            val clickedFeature = features[0]
            // The lat and lng number properties were attached by addPoints, so the pair matches
            // the coordinates the scene was drawn from.
            val scene = scenesData.scene(clickedFeature.getNumberProperty("lat").toDouble() to
                    clickedFeature.getNumberProperty("lng").toDouble())
            if (scene != null) {
                (parentFragment as BaseLocationsFragment?)?.onScene(scene)
            }
        }
        // A hit on this layer is reported, so onMapClick queries the inactive layer only when no
        // active marker was hit.
        return features.isNotEmpty()
    }

    /**
     * Returning false leaves the click unconsumed, so other click listeners on the map still
     * receive it.
     */
    override fun onMapClick(point: LatLng): Boolean {
        mapView?.getMapAsync { mapboxMap ->
            val result = handleMapClick(mapboxMap, pointsLayerId, point)
            // Lets go deeper (to inactive points)
                    || handleMapClick(mapboxMap, inactivePointsLayerId, point)
            Timber.d("Click handled: $result")
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun findMe() {
        // Without Play Services the user is sent to install them, and no location request is made.
        if (!arePlayServicesAvailable(activity!!)) {
            installPlayServices(activity!!)
            return
        }
        withLocationPermission(activity!!, this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                requestCode = GPS_REQUEST_CODE) {
            // A new interactor is created on every granted tap.
            locationDeviceInteractor = LocationDeviceInteractor(activity!!)
            // Every emitted location animates the camera to that location at zoom 16. A new tap
            // replaces the earlier subscription.
            disposable?.dispose()
            disposable = locationDeviceInteractor.location.subscribe { location ->
                moveCamera(LatLng(location.latitude, location.longitude), 16.0)
            }
        }
    }


    /**
     * The grant check passes if any entry in grantResults is granted, so a coarse-only grant is
     * enough to enable the component. Other request codes and denials go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // GPS_REQUEST_CODE_MAPBOX has the same value, so this answers both location-permission
        // requests.
        if (requestCode == GPS_REQUEST_CODE && PackageManager.PERMISSION_GRANTED in grantResults) {
            enableLocationComponent()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableLocationComponent() {
        // Permission is checked again here because this runs both from the initial request and
        // from the permission callback.
        mapView?.getMapAsync { mapboxMap ->
            if (PermissionsManager.areLocationPermissionsGranted(context?.applicationContext)) {
                // Any exception is only logged, and the map stays usable without the user marker.
                // This includes mapboxMap.style being null when the style has not loaded.
                try {
                    val locationComponentOptions = LocationComponentOptions.builder(context!!)
                            .elevation(5f)
                            .foregroundDrawable(R.drawable.map_user_pin_background)
                            .build()
                    val options = LocationComponentActivationOptions.builder(
                            context!!, mapboxMap.style!!)
                            .locationComponentOptions(locationComponentOptions)
                            .build()
                    // Activation applies the elevation and the user-pin drawable from
                    // locationComponentOptions.
                    mapboxMap.locationComponent.activateLocationComponent(options)

                    mapboxMap.locationComponent.isLocationComponentEnabled = true

                    // Set the component's render mode
                    mapboxMap.locationComponent.renderMode = RenderMode.NORMAL
                    mapboxMap.locationComponent
                            .locationComponentOptions
                            .foregroundDrawable()
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    /**
     * Disposes the location subscription, so camera moves from device updates stop with the view.
     */
    override fun onDestroyView() {
        mapView?.onDestroy()
        lineManager?.onDestroy()
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        mapView?.onLowMemory()
        super.onLowMemory()
    }

    /**
     * Jumps to zoom 16 without animation. It does nothing if state is already saved or the
     * fragment is detached by the time the posted block runs.
     */
    fun moveAndZoomTo(point: Pair<Double, Double>) {
        handler?.post {
            if (!isStateSaved && isAdded) {
                val latLng = LatLng(point.first, point.second)

                mapView?.getMapAsync { mapboxMap ->
                    mapboxMap.cameraPosition = CameraPosition.Builder().target(latLng).zoom(16.0).build()
                }
            }
        }
    }

    /**
     * Reuses the source if the style already has it and creates it otherwise. setGeoJson replaces
     * all features, so an empty collection clears that tier.
     */
    internal fun addPoints(style: Style, pointsSourceId: String, latLngs: Collection<LatLng>) {
        var pointsSource = style.getSourceAs<GeoJsonSource>(pointsSourceId)
        if (pointsSource == null) {
            pointsSource = GeoJsonSource(pointsSourceId)
            style.addSource(pointsSource)
        }
        pointsSource.setGeoJson(FeatureCollection.fromFeatures(
                latLngs.map {
                    // Point.fromLngLat takes longitude first. The same values are also stored as
                    // lat and lng properties for handleMapClick to read back.
                    Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)).also { f ->
                        f.addNumberProperty("lat", it.latitude)
                        f.addNumberProperty("lng", it.longitude)
                    }
                }))
    }

    /**
     * Redraws the three tiers from the given scenes. Inactive pins are drawn only when
     * useAllPoints is true, and a route is drawn only when useLines is true.
     */
    fun requestUpdateMap(activeScenes: Collection<Scene>, currentScene: Scene? = null,
                         useAllPoints: Boolean = false, useLines: Boolean = false) {
        handler?.post {

            if (isStateSaved) {
                return@post
            }

            val points = LinkedList(activeScenes.points())
            // removeAll uses LatLng equality, so an inactive point identical to an active one is
            // dropped, and each location gets one pin.
            val inactivePoints = LinkedList(if (useAllPoints) repository.getScenes().points() else listOf())
            inactivePoints.removeAll(points)

            // Any failure in converting the current scene's lat or lng, such as a null value,
            // leaves no current-scene pin instead of aborting the update.
            val currentSceneOnMap = try {
                currentScene?.run {
                    LatLng(lat!!.toDouble(), lng!!.toDouble())
                }
            } catch (e: Exception) {
                null
            }

            // Copied before the current scene is removed from points, so the route still passes
            // through the current scene's location.
            val lines: LinkedList<LatLng>? = if (useLines) LinkedList(points) else null

            // Moves the current scene out of both other tiers, so it is drawn only with its own
            // pin.
            currentSceneOnMap?.apply {
                inactivePoints.remove(this)
                points.remove(this)
            }

            mapView?.getMapAsync { mapboxMap ->

                // Update sources
                mapboxMap.getStyle {
                    addPoints(it, inactiveSourceId, inactivePoints)
                    addPoints(it, pointsSourceId, points)
                    addPoints(it, currentSceneSourceId, if (currentSceneOnMap == null) listOf() else listOf(currentSceneOnMap))
                }

                // Example: active scenes A and B with current scene B leave points as [A]. The
                // camera centers on A and keeps its zoom. With two or more points it fits their
                // bounds with 50 pixels of padding. With none, the camera does not move.
                if (points.isNotEmpty()) {
                    val cameraAction = if (points.size > 1) {
                        CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder()
                                .includes(points)
                                .build(), 50)
                    } else {
                        CameraUpdateFactory.newLatLng(points[0])
                    }
                    // update location and zoom
                    mapboxMap.moveCamera(cameraAction)
                }


                if (lines != null) {
                    // The new route replaces the one drawn before.
                    lineManager?.annotations?.clear()
                    val lineOptions = LineOptions()
                            .withLatLngs(lines)
                            .withLineColor(ColorUtils.colorToRgbaString(
                                    ResourcesCompat.getColor(resources, R.color.map_line_color, activity?.theme)))
                            .withLineWidth(3f)
                    lineManager?.create(lineOptions)
                } else {
                    // The source is updated here because no create call follows, so the cleared
                    // route is actually removed from the map.
                    lineManager?.annotations?.clear()
                    lineManager?.updateSource()
                }
            }
        }
    }

    /**
     * The height is in pixels, and 0 means MATCH_PARENT. Example: setHeight(0) fills the parent,
     * while setHeight(400) sets exactly 400. Assigning layoutParams back makes the view lay itself
     * out again.
     */
    fun setHeight(height: Int) {
        handler?.post {
            view?.apply {
                val params = layoutParams
                params.height = if (height == 0) ViewGroup.LayoutParams.MATCH_PARENT else height
                layoutParams = params
            }
        }
    }

    companion object {
        /**
         * Used by the find-Valaam button and by goToDefault. A zoom of 10 is the default for
         * animated camera moves, and each animation lasts 1000 ms.
         */
        val DEFAULT_MAP_CENTER = LatLng(61.388195, 30.945469)
        const val CAMERA_DEFAULT_ZOOM: Double = 10.0
        const val MOVE_CAMERA_DURATION: Int = 1000
    }
}
