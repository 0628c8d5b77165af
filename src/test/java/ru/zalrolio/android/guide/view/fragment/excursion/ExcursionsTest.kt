/*
 * Exercises the excursions screen from end to end: the list, an excursion's scenes over the map
 * and its route, a scene's panorama with audio, and the way back. excursions opens the screen
 * through the menu row at index 2 and waits until its list shows two rows. The other helpers read
 * the screen's child fragments by tag or by the bottom holder id. map waits for the MapboxMap and
 * its style, points turns a GeoJSON source's lat and lng properties into LatLng values, and lines
 * reads MapFragment's private lineManager by reflection. Most steps wait with waitUntil rather
 * than asserting at once.
 */
package ru.zalrolio.android.guide.view.fragment.excursion

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.fragment.locations.AllLocationsAdapter
import ru.zalrolio.android.guide.view.fragment.locations.MapFragment
import ru.zalrolio.android.guide.view.fragment.locations.WebTourFragment
import ru.zalrolio.android.network.data.scene.Scene

/** The excursions list, an excursion's scenes with its route, a panorama and back. */
@RunWith(RobolectricTestRunner::class)
class ExcursionsTest : AppTestSupport() {

    /**
     * Set by excursions, so the helpers that read child fragments may only run after it.
     */
    private lateinit var screen: ExcursionsFragment

    private fun fragment(tag: String) = screen.childFragmentManager.findFragmentByTag(tag)

    /**
     * Whatever fragment occupies the bottom holder, here the scenes list; null once it has been
     * removed.
     */
    private fun overlay() = screen.childFragmentManager.findFragmentById(R.id.excursions_bottom_fragment_holder)

    private fun rows(): List<View> = overlay()?.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view)
        ?.children?.toList().orEmpty()

    /**
     * Each adapter item is cast to Scene, so an item of any other type makes the test throw.
     */
    private fun titles() = (overlay()?.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view)?.adapter
        as AllLocationsAdapter?)?.data?.map { (it as Scene).title }.orEmpty()

    private fun map(): MapboxMap {
        var map: MapboxMap? = null
        // getMapAsync's callback sets map; the wait also requires the style, because points reads
        // its sources from that style.
        fragment("MapFragment")!!.requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitUntil { map?.style != null }
        return map!!
    }

    /**
     * Each feature must carry numeric lat and lng properties, and the !! calls fail the test if
     * the style or the source is missing.
     */
    private fun points(source: String) = map().style!!.getSourceAs<GeoJsonSource>(source)!!.features
        .map { LatLng(it.getNumberProperty("lat").toDouble(), it.getNumberProperty("lng").toDouble()) }

    /** The route lines the map fragment drew. */
    private fun lines() = (MapFragment::class.java.getDeclaredField("lineManager")
        .apply { isAccessible = true }.get(fragment("MapFragment")) as LineManager).annotations
        .let { lines -> (0 until lines.size()).map { lines.valueAt(it).latLngs } }

    private val pier = LatLng(61.3862, 30.9415)
    private val sobor = LatLng(61.3838, 30.9461)
    private val garden = LatLng(61.3826, 30.9489)

    /** Opens the excursions screen from the main menu; its list once both excursions show. */
    private fun excursions(main: MainActivity): RecyclerView {
        // Picks the menu row by position rather than by title, so reordering the menu changes what
        // this opens.
        main.findViewById<LinearLayout>(R.id.menu_content).getChildAt(2).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("ExcursionsFragment")?.isResumed == true }
        screen = main.supportFragmentManager.findFragmentByTag("ExcursionsFragment") as ExcursionsFragment
        return fragment("ExcursionsBottomFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.all_excursions_recycler_view).also { waitUntil { it.childCount == 2 } }
    }

    @Test
    fun excursionShowsRouteAndScenesThenPanorama() {
        val list = excursions(startApp().get())
        val text = { row: View, id: Int -> row.findViewById<TextView>(id).text.toString() }
        // Each row's caption, time and image count are joined with "|" and compared in list order.
        assertEquals(listOf("Прогулка по центральной усадьбе|1,5 км, 1 ч|3", "Дорога по скитам острова|14 км, 4 ч|4"),
            list.children.map { row ->
                listOf(R.id.excursion_adapter_caption, R.id.excursion_adapter_time, R.id.excursion_adapter_images_count)
                    .joinToString("|") { text(row, it) }
            }.toList())
        // Previews come from the API
        waitUntil { list.getChildAt(0).findViewById<ImageView>(R.id.excursion_adapter_preview_3).drawable != null }

        list.getChildAt(0).performClick()
        // The wait covers both the scenes list and the route lines, so the asserts below run only
        // once both exist.
        waitUntil { rows().isNotEmpty() && lines().isNotEmpty() }
        assertEquals("Центральная усадьба", overlay()!!.requireView().findViewById<TextView>(R.id.locations_toolbar_text).text)
        assertEquals(listOf("Спасо-Преображенский собор", "Монастырская пристань", "Монастырский сад"),
            titles())
        assertEquals(setOf(pier, sobor, garden), points("destination-source-id").toSet())
        assertEquals(listOf(listOf(pier, sobor, garden)), lines())

        // Row 1 is the pier scene. The camera moves to it at zoom 16, and the current-scene source
        // holds only the pier. The destination source drops the pier while the route line stays
        // whole.
        rows()[1].performClick()
        // A lambda, so each call looks the fragment up again; it yields null until that fragment
        // is resumed.
        val web = { fragment("WebTourFragment")?.takeIf { it.isResumed } }
        waitUntil { map().cameraPosition.zoom == 16.0 && points("current-scene-source-id") == listOf(pier) }
        assertEquals("pier", (web()!!.requireArguments().getSerializable(WebTourFragment.SCENE) as Scene).name)
        assertEquals(pier, map().cameraPosition.target)
        assertEquals(setOf(sobor, garden), points("destination-source-id").toSet())
        assertEquals(listOf(listOf(pier, sobor, garden)), lines())

        // Back to the scenes, then to the excursions: the route goes and the camera returns
        web()!!.requireView().findViewById<View>(R.id.locations_scene_web_view_back).performClick()
        waitUntil { web() == null && titles().size == 3 && points("current-scene-source-id").isEmpty() }
        overlay()!!.requireView().findViewById<View>(R.id.locations_toolbar_back).performClick()
        // Leaving the scenes removes the overlay and the route and recentres the camera on
        // DEFAULT_MAP_CENTER.
        waitUntil { overlay() == null && lines().isEmpty() && map().cameraPosition.target == MapFragment.DEFAULT_MAP_CENTER }
        assertEquals(emptyList<LatLng>(), points("destination-source-id"))
    }

    @Test
    fun excursionSceneAudioPlaysAndPauses() {
        val main = startApp().get()
        // The pier's track is res/raw/pier; the shadow player needs to know its source
        val id = main.resources.getIdentifier("pier", "raw", main.packageName)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${main.packageName}/$id"),
            ShadowMediaPlayer.MediaInfo(500, 0))
        excursions(main).getChildAt(0).performClick()
        waitUntil { rows().size == 3 }
        rows()[1].performClick()
        val tour = { fragment("WebTourFragment") as WebTourFragment? }
        waitUntil { tour()?.view?.findViewById<View>(R.id.play_pause_button)?.visibility == View.VISIBLE }
        val button = tour()!!.requireView().findViewById<ImageView>(R.id.play_pause_button)
        // createdFromResId tells which drawable resource the button's current icon was made from.
        val icon = { shadowOf(button.drawable).createdFromResId }
        assertEquals(R.drawable.ic_play_button, icon())

        // Each click toggles playback: the icon turns to stop while playing and back to play when
        // paused.
        button.performClick()
        assertEquals(R.drawable.ic_stop_button, icon())
        assertTrue(tour()!!.mediaPlayer!!.isPlaying)
        button.performClick()
        assertEquals(R.drawable.ic_play_button, icon())
        assertFalse(tour()!!.mediaPlayer!!.isPlaying)

        // Leaving the panorama, then moving on to another scene, releases the player
        val released = { player: MediaPlayer -> shadowOf(player).state == ShadowMediaPlayer.State.END }
        val first = tour()!!.mediaPlayer!!
        tour()!!.requireView().findViewById<View>(R.id.locations_scene_web_view_back).performClick()
        waitUntil { released(first) && rows().size == 3 }
        rows()[1].performClick()
        // Waits for a player other than the first, so the released one is not mistaken for the new
        // scene's player.
        waitUntil { tour()?.mediaPlayer?.takeIf { it !== first } != null }
        val second = tour()!!.mediaPlayer!!
        // A message naming another scene, delivered as if from the page's script, must release the
        // second player as well.
        tour()!!.receiveMessageFromJS("sobor")
        waitUntil { released(second) }
    }
}
