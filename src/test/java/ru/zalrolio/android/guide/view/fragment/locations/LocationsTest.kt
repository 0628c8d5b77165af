/*
 * Exercises LocationsFragment through its real views. The menu opens it, list rows in its child
 * fragments are clicked by caption, and the Mapbox style's GeoJSON sources are read back as scene
 * names. Three sources split the points: active (the chosen group or tag), inactive (the rest) and
 * the current panorama's scene. Each step checks how names move between these sets, together with
 * the toolbar text and the camera. The helpers query the child fragment manager again on every
 * call, because the list on top changes as the user goes down and up the tree. Further tests cover
 * the location permission, find-me without Play Services, and the tag cloud's line layout.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.widget.locations.TagsCloudView
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup

/**
 * These are source ids on the map style. points() reads each one by id, and the !! there fails the
 * test if a source is missing.
 */
private const val ACTIVE = "destination-source-id"
private const val INACTIVE = "inactive-points-source-id"
private const val CURRENT = "current-scene-source-id"

/** The locations screen and the map controls, through the menu, the sheet's lists and the map. */
@RunWith(RobolectricTestRunner::class)
class LocationsTest : AppTestSupport() {

    /**
     * Set by openLocations. Every helper reads it, so each test calls openLocations first.
     */
    private lateinit var screen: LocationsFragment

    /**
     * Takes an already running activity, so a test can reopen the screen within the same app run.
     */
    private fun openLocations(main: MainActivity = startApp().get()) {
        main.findViewById<LinearLayout>(R.id.menu_content).getChildAt(1).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("LocationsFragment")?.isResumed == true }
        screen = main.supportFragmentManager.findFragmentByTag("LocationsFragment") as LocationsFragment
        // Three sources on the style, together with a non-empty list, mean the map and the list
        // are both set up. Reading point sets before that could see them half built.
        waitUntil { rows().isNotEmpty() && map().style!!.sources.size == 3 }
    }

    /** The list on top: the one over the pager, else the pager's resumed page. */
    private fun list() = screen.childFragmentManager.findFragmentById(R.id.locations_bottom_fragment_holder)
        ?: screen.childFragmentManager.fragments.firstOrNull { it.isResumed && it !is MapFragment }

    /**
     * A tour fragment that is attached but not resumed counts as closed. A wait on webTour() ==
     * null therefore ends once the panorama is popped.
     */
    private fun webTour() = screen.childFragmentManager.findFragmentByTag("WebTourFragment")?.takeIf { it.isResumed }

    /**
     * Returns null when the toolbar wrapper is hidden. This is how the root list is told apart,
     * since it shows no toolbar.
     */
    private fun toolbar() = list()?.view?.findViewById<View>(R.id.locations_toolbar_wrapper)
        ?.takeIf { it.visibility == View.VISIBLE }
        ?.findViewById<TextView>(R.id.locations_toolbar_text)?.text?.toString()

    private fun rows(): List<View> =
        list()?.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view)?.children?.toList().orEmpty()

    /**
     * Scene rows and group rows keep their caption under different ids, and the elvis covers both.
     */
    private fun View.caption() = (findViewById<TextView>(R.id.locations_scenes_adapter_caption)
        ?: findViewById(R.id.locations_groups_adapter_caption)).text.toString()

    /**
     * Titles are taken from the adapter data, not from views, so off-screen items are included.
     * Each item must be a Scene or a SceneGroup, otherwise the cast throws.
     */
    private fun titles() = (list()?.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view)?.adapter
        as AllLocationsAdapter?)?.data?.map { (it as? Scene)?.title ?: (it as SceneGroup).title }.orEmpty()

    /**
     * Only laid-out rows can be clicked. first() throws if no row has that caption.
     */
    private fun click(title: String) = rows().first { it.caption() == title }.performClick()

    private fun mapFragment() = screen.childFragmentManager.findFragmentByTag("MapFragment")!!

    /**
     * getMapAsync may deliver the map later, so the captured value is polled until its style is
     * loaded.
     */
    private fun map(): MapboxMap {
        var map: MapboxMap? = null
        mapFragment().requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitUntil { map?.style != null }
        return map!!
    }

    /** Names of the scenes one source of the map draws. */
    private fun points(source: String): Set<String?> {
        val scenes = GlobalContext.get().get<ScenesData>()
        // Each feature is turned back into a scene through its lat and lng properties. A point
        // matching no scene in ScenesData shows up as null in the set.
        return map().style!!.getSourceAs<GeoJsonSource>(source)!!.features.map {
            scenes.scene(it.getNumberProperty("lat").toDouble() to it.getNumberProperty("lng").toDouble())?.name
        }.toSet()
    }

    /**
     * Reads the scene that was passed to the resumed tour fragment under SCENE. Returns null while
     * no panorama is shown.
     */
    private fun shownScene() = webTour()?.arguments?.getSerializable(WebTourFragment.SCENE) as Scene?

    private fun camera() = map().cameraPosition.target

    /**
     * Presses the toolbar back button of the list currently on top. It throws if no list is
     * present.
     */
    private fun back() = list()!!.requireView().findViewById<View>(R.id.locations_toolbar_back).performClick()

    /**
     * Presses the panorama's own back button. It throws if no tour is resumed.
     */
    private fun panoramaBack() = webTour()!!.requireView().findViewById<View>(R.id.locations_scene_web_view_back).performClick()

    /** A finger lifted on the map view over the point. */
    private fun tap(lat: Double, lng: Double) {
        // The coordinates are projected to screen pixels, so the tap lands where the map draws
        // that point.
        val at = map().projection.toScreenLocation(LatLng(lat, lng))
        val time = SystemClock.uptimeMillis()
        // Only an ACTION_UP is sent, with its down time equal to its event time. The map is
        // expected to take this lone lift as a tap.
        mapFragment().requireView().findViewById<MapView>(R.id.mapView)
            .dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, at.x, at.y, 0))
    }

    /**
     * These are all seven scenes of the test data. At the root none is active, so all seven are
     * drawn in the inactive source.
     */
    private val all = setOf("sobor", "pier", "garden", "nikolsky", "allsaints", "voskresensky", "gethsemane")

    @Test
    fun groupToSubGroupToPanoramaAndBack() {
        openLocations()
        assertEquals(listOf("Центральная усадьба", "Скиты"), titles())
        assertEquals(all, points(INACTIVE))

        click("Скиты")
        // The group lists three entries, one of which is itself a group, yet four points go
        // active. So the active set also includes the scenes of nested groups.
        waitUntil { toolbar() == "Скиты" && rows().isNotEmpty() && points(ACTIVE).size == 4 }
        assertEquals(listOf("Новый Иерусалим", "Никольский скит", "Всехсвятский скит"), titles())
        assertEquals(setOf("nikolsky", "allsaints", "voskresensky", "gethsemane"), points(ACTIVE))
        // The remaining three scenes stay grey. In the camera check below, the latitudes give
        // (61.3979+61.3675)/2 = 61.3827 and the longitudes give (30.97+30.902)/2 = 30.936.
        assertEquals(setOf("sobor", "pier", "garden"), points(INACTIVE))
        // The camera centres the box around the group's points
        assertEquals(LatLng((61.3979 + 61.3675) / 2, (30.97 + 30.902) / 2), camera())

        click("Новый Иерусалим")
        waitUntil { toolbar() == "Новый Иерусалим" && rows().isNotEmpty() }
        assertEquals(listOf("Воскресенский скит", "Гефсиманский скит"), titles())

        click("Воскресенский скит")
        // Opening a scene moves the camera to it at zoom 16. The scene then leaves the active set
        // and becomes the only point in the current source.
        waitUntil { shownScene()?.name == "voskresensky" && map().cameraPosition.zoom == 16.0 }
        assertEquals(LatLng(61.3953, 30.9252), camera())
        assertEquals(setOf("voskresensky"), points(CURRENT))
        assertEquals(setOf("gethsemane"), points(ACTIVE))

        // Back from the panorama, then up the tree to the root
        panoramaBack()
        // Leaving the panorama returns to the same list level and, as checked next, empties the
        // current source.
        waitUntil { webTour() == null && toolbar() == "Новый Иерусалим" }
        assertEquals(emptySet<String>(), points(CURRENT))
        back()
        waitUntil { toolbar() == "Скиты" }
        back()
        // At the root the toolbar is hidden, so toolbar() is null, and no point stays active.
        waitUntil { toolbar() == null && points(ACTIVE).isEmpty() }
        assertEquals(listOf("Центральная усадьба", "Скиты"), titles())
        assertEquals(all, points(INACTIVE))
    }

    @Test
    fun tagCloudListsScenesOfTag() {
        openLocations()
        // Page 0 of the pager is expected to hold the tag cloud. Once that page is resumed, list()
        // finds it.
        screen.requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        // The cloud's buttons are read again on every call, since the page is rebuilt when the
        // test returns to it.
        val cloud = { list()?.view?.findViewById<TagsCloudView>(R.id.tags_cloud)?.children?.map { it as Button }?.toList().orEmpty() }
        waitUntil { cloud().size == 3 }
        assertEquals(listOf("Храмы", "Берег", "Природа"), cloud().map { it.text.toString() })

        cloud()[0].performClick()
        waitUntil { toolbar() == "Храмы" && rows().isNotEmpty() }
        // The tag's list mixes scenes from both root groups, in the order asserted.
        assertEquals(listOf("Спасо-Преображенский собор", "Никольский скит", "Всехсвятский скит", "Воскресенский скит"), titles())
        assertEquals(setOf("sobor", "nikolsky", "allsaints", "voskresensky"), points(ACTIVE))

        back()
        // Going back must restore the three tag buttons and clear the active set.
        waitUntil { cloud().size == 3 && points(ACTIVE).isEmpty() }
    }

    @Test
    fun mapTapsOpenScenesAndValaamRecentres() {
        openLocations()
        // Without the permission the map asks for it and shows no location
        assertFalse(map().locationComponent.isLocationComponentEnabled)
        // The Robolectric shadow records the activity's last permission request. Fine location
        // among the requested names shows the map asked for it.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in
            shadowOf(screen.requireActivity()).lastRequestedPermission.requestedPermissions)
        click("Скиты")
        waitUntil { points(ACTIVE).size == 4 }
        // An active point, then a grey one of another group
        tap(61.3779, 30.97)
        // The tap at 61.3779, 30.97 must resolve to nikolsky, one of the four active points.
        waitUntil { shownScene()?.name == "nikolsky" }
        panoramaBack()
        waitUntil { webTour() == null && points(ACTIVE).size == 4 }
        // sobor is not in the active group, yet tapping its grey point still opens it. The camera
        // then centres on its coordinates at zoom 16.
        tap(61.3838, 30.9461)
        waitUntil { shownScene()?.name == "sobor" && map().cameraPosition.zoom == 16.0 }
        assertEquals(LatLng(61.3838, 30.9461), camera())

        // The find-Valaam button must reset both the centre and the zoom to MapFragment's
        // defaults.
        mapFragment().requireView().findViewById<View>(R.id.map_find_valaam).performClick()
        waitUntil { camera() == MapFragment.DEFAULT_MAP_CENTER && map().cameraPosition.zoom == MapFragment.CAMERA_DEFAULT_ZOOM }
    }

    @Test
    fun locationShownWithPermissionAndFindMeOffersPlayServices() {
        // The permissions are granted before launch, so the map turns on its location component
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openLocations()
        waitUntil { map().locationComponent.isLocationComponentEnabled }

        // The host has no Play Services: find me offers them and follows no location
        assertNull(ShadowDialog.getLatestDialog())
        mapFragment().requireView().findViewById<View>(R.id.map_find_me).performClick()
        // Idling the main looper runs the click's posted work, so the dialog exists before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // An empty listener list on the shadow LocationManager shows that no location updates were
        // requested.
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).requestLocationUpdateListeners.isEmpty())
    }

    /** The user's answer to the permission request, handed back to the activity as the host does. */
    private fun answerPermissions(result: Int) {
        // Takes the permission request the activity started and answers it with the same names,
        // each given the one result value. It then idles the looper so the callback has run before
        // the caller checks.
        val main = shadowOf(screen.requireActivity())
        val asked = main.nextStartedActivityForResult.intent
        // The !! fails the test if the request carried no permission names.
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        main.receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun locationShownOnceTheAskedPermissionIsGranted() {
        openLocations()
        answerPermissions(PackageManager.PERMISSION_DENIED)
        assertFalse(map().locationComponent.isLocationComponentEnabled)

        // Opened again, the map asks again; this time the user grants it
        val main = screen.requireActivity() as MainActivity
        // This menu button leaves the locations screen. After idling, openLocations below opens
        // the screen anew, and it asks for the permission again.
        main.findViewById<View>(R.id.menu_radio_button_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        openLocations(main)
        assertFalse(map().locationComponent.isLocationComponentEnabled)
        // Robolectric's own permission state is set to granted together with the answer. That way
        // a later permission check inside the callback agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answerPermissions(PackageManager.PERMISSION_GRANTED)
        waitUntil { map().locationComponent.isLocationComponentEnabled }
    }

    @Test
    fun tagsCloudWrapsLinesAndCentresThem() {
        // m is a tag's horizontal margin on each side. line is the step to the next line: the
        // vertical margin plus the 40-pixel tag height.
        val m = app.resources.getDimension(R.dimen.locations_cloud_tag_margin_horizontal).toInt()
        val line = app.resources.getDimension(R.dimen.locations_cloud_tag_margin_vertical).toInt() + 40
        val w = 100
        // Places three 100-by-40 tags in a cloud of the given exact width. It measures and lays
        // out before and after inflate, then returns each child's left and top.
        val layout = { width: Int ->
            val cloud = TagsCloudView(app)
            repeat(3) { cloud.addView(View(app), FrameLayout.LayoutParams(w, 40)) }
            val measure = {
                cloud.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0)
                cloud.layout(0, 0, width, cloud.measuredHeight)
            }
            measure()
            cloud.inflate()
            measure()
            cloud.children.map { it.left to it.top }.toList()
        }
        // Gives the left of a tag alone on its line: its own margin plus half of the free width.
        // For width 2w+5m the free width is w+3m, so the tag starts at m+(w+3m)/2.
        val alone = { width: Int -> m + (width - w - 2 * m) / 2 }
        // Two tags with margins around them fit the first line, centred; the third wraps
        assertEquals(listOf(2 * m to 0, w + 3 * m to 0, alone(2 * w + 5 * m) to line), layout(2 * w + 5 * m))
        // Without room for the margin after the second tag it wraps
        val narrow = 2 * w + 4 * m
        // At width 2w+4m there is no room for the margin after the second tag. The first tag sits
        // alone, centred at m+(w+2m)/2, and the second tag moves down one line.
        val narrowAt = layout(narrow)
        assertEquals(alone(narrow) to 0, narrowAt[0])
        assertEquals(line, narrowAt[1].second)
        // A first tag wider than the view starts the lines below an empty one
        assertEquals(3, layout(w - 1).map { it.second }.distinct().size)
    }
}
