/*
 * Covers WebTourFragment as opened from the locations screen. openSobor walks through the menu, a
 * group and a scene, then waits for the WebView's first URL. Robolectric's WebView runs no page,
 * so the tests act as the page by calling the WebViewClient and the androidHandler JavaScript
 * interface by hand. They then check the seen and favorites tables, the toolbar and the activity's
 * chrome. One test first removes the downloaded panoramas through Settings, and then expects the
 * URL to come from the API.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.webRequest
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.widget.locations.MarkIndicator
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.data.scene.Scene

/** The panorama, reached from the tours list of the locations screen. */
@RunWith(RobolectricTestRunner::class)
class WebTourTest : AppTestSupport() {

    private lateinit var main: MainActivity
    private lateinit var screen: LocationsFragment
    /**
     * These are getters, so each use reads the current fragment and views rather than ones
     * captured earlier.
     */
    private val tour get() = screen.childFragmentManager.findFragmentByTag("WebTourFragment") as WebTourFragment
    private val web get() = tour.requireView().findViewById<WebView>(R.id.locations_scene_web_view)
    private val db get() = GlobalContext.get().get<DBHelper>()

    /**
     * Collects rows from every resumed list fragment except the map, in fragment order. Captions
     * are therefore found whichever list currently shows them.
     */
    private fun rows() = screen.childFragmentManager.fragments.filter { it.isResumed && it !is MapFragment }
        .mapNotNull { it.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view) }
        .flatMap { it.children.toList() }

    /**
     * Returns null instead of throwing when a row has neither caption id.
     */
    private fun View.caption() = (findViewById<TextView?>(R.id.locations_scenes_adapter_caption)
        ?: findViewById<TextView?>(R.id.locations_groups_adapter_caption))?.text?.toString()

    /**
     * Waits for the row first, since the lists fill only after their data loads.
     */
    private fun click(title: String) {
        waitUntil { rows().any { it.caption() == title } }
        rows().first { it.caption() == title }.performClick()
    }

    private fun title() = tour.requireView().findViewById<TextView>(R.id.scene_toolbar_text).text.toString()

    /** Menu → Locations → the monastery tour → the cathedral's panorama. */
    private fun openSobor(from: MainActivity = startApp().get()) {
        main = from
        main.findViewById<LinearLayout>(R.id.menu_content).getChildAt(1).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("LocationsFragment")?.isResumed == true }
        screen = main.supportFragmentManager.findFragmentByTag("LocationsFragment") as LocationsFragment
        click("Центральная усадьба")
        click("Спасо-Преображенский собор")
        // The first loaded URL marks the panorama as started. Every test reads its state after
        // this point.
        waitUntil { shadowOf(web).lastLoadedUrl != null }
    }

    private fun visible(id: Int) = tour.requireView().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun loadsSceneMarksSeenAndTogglesFavorite() {
        openSobor()
        // No panoramas are extracted here, so the URL points at the test API's pano file.
        assertEquals("${api.url}api/v1/photo_tours/c3a013fd/files/panos/sobor.png", shadowOf(web).lastLoadedUrl)
        assertEquals("Спасо-Преображенский собор", title())
        // A scene counts as seen only after the page reports it finished.
        assertTrue(db.getScenesFromSeenSync().isEmpty())

        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        waitUntil { db.getScenesFromSeenSync() == listOf("sobor") }

        val favorite = tour.requireView().findViewById<MarkIndicator>(R.id.tour_view_favorite)
        // A click before the listener is attached would be lost, so the test waits for it.
        waitUntil { favorite.onMarkChangedListener != null }
        favorite.performClick()
        waitUntil { db.getScenesFromFavoritesSync() == listOf("sobor") }
        // A second click toggles the mark off again and leaves the favorites table empty.
        favorite.performClick()
        waitUntil { db.getScenesFromFavoritesSync().isEmpty() }
        // Locations scenes are no excursion: no audio button
        assertEquals(View.GONE, tour.requireView().findViewById<View>(R.id.play_pause_button).visibility)
    }

    @Test
    fun removedPanoramasStopTheServerAndLoadFromTheApi() {
        // A loaded.ok file in offlinePanos is enough for launch to start the web server, as
        // asserted next.
        File(app.filesDir, "offlinePanos/loaded.ok").apply { parentFile!!.mkdirs() }.createNewFile()
        val started = startApp().get()
        assertTrue(WebServer.isServerStarted())
        // Settings → Remove files, then back to the menu
        started.findViewById<LinearLayout>(R.id.menu_content).getChildAt(7).performClick()
        // Non-empty status text shows that the settings screen has loaded.
        waitUntil { started.findViewById<TextView?>(R.id.settings_status)?.text?.isNotEmpty() == true }
        started.findViewById<View>(R.id.settings_remove).performClick()
        // Removing the files deletes the folder and stops the server. Both conditions are awaited
        // together.
        waitUntil { !File(app.filesDir, "offlinePanos").exists() && !WebServer.isServerStarted() }
        started.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        openSobor(started)
        // With the server stopped, the panorama falls back to the API URL.
        assertEquals("${api.url}api/v1/photo_tours/c3a013fd/files/panos/sobor.png", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun failedLoadShowsErrorIsNotSeenAndRetryReloads() {
        openSobor()
        val client = shadowOf(web).webViewClient
        val url = web.url
        val request = webRequest(url)
        client.onPageStarted(web, url, null)
        // An HTTP error reported during the load shows the error view at once.
        client.onReceivedHttpError(web, request, WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null))
        assertTrue(visible(R.id.web_tour_loading_error))
        client.onPageFinished(web, url)
        // A write that must not happen cannot be awaited, so the test sleeps a fixed 300 ms before
        // checking that seen is still empty.
        Thread.sleep(300)
        assertTrue(db.getScenesFromSeenSync().isEmpty())

        tour.requireView().findViewById<View>(R.id.web_tour_retry_button).performClick()
        // Retry reloads the same page exactly once rather than loading a new URL.
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageStarted(web, url, null)
        // A new page start hides the error view and shows the loading view.
        assertTrue(!visible(R.id.web_tour_loading_error) && visible(R.id.web_tour_loading_wrapper))
        client.onPageFinished(web, url)
        waitUntil { db.getScenesFromSeenSync() == listOf("sobor") }
    }

    @Test
    fun pageMessagesSwitchSceneAndVrMode() {
        openSobor()
        val loaded = shadowOf(web).lastLoadedUrl
        // The fragment is registered as the androidHandler interface, so the test calls its method
        // as the page would.
        val page = shadowOf(web).getJavascriptInterface("androidHandler") as WebTourFragment

        // The message is sent from a separate thread and joined. The title changes only after work
        // on the main thread, hence the wait that follows.
        Thread { page.receiveMessageFromJS("pier") }.apply { start(); join() }
        waitUntil { title() == "Монастырская пристань" }
        assertEquals("pier", (tour.arguments?.getSerializable(WebTourFragment.SCENE) as Scene).name)
        // The new scene is also passed to the locations screen's current state.
        assertEquals("pier", screen.currentState()?.scene?.name)
        // The page went there itself: it is not loaded again
        assertEquals(loaded, shadowOf(web).lastLoadedUrl)

        // An unknown scene name changes nothing. Idling runs any posted work before the title is
        // checked.
        page.receiveMessageFromJS("no_such_scene")
        shadowOf(main.mainLooper).idle()
        assertEquals("Монастырская пристань", title())

        // vr_open hides the toolbar and the bottom menu and forces landscape. vr_close brings both
        // views back.
        page.receiveMessageFromJS("vr_open")
        waitUntil { !visible(R.id.web_tour_toolbar) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_menu_wrapper).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        page.receiveMessageFromJS("vr_close")
        waitUntil { visible(R.id.web_tour_toolbar) }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_menu_wrapper).visibility)
    }
}
