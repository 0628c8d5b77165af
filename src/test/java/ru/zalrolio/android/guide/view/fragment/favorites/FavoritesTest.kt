/*
 * Drives the favorites screen end to end under Robolectric. It writes two scenes into the
 * favorites table through the DBHelper from Koin, then opens FavoritesFragment from the menu and
 * reads its list row by row as caption, seen text and mark. Clicking the first row opens a
 * WebTourFragment as a child of the favorites fragment. Finishing that page and clicking its mark
 * must move the scene from favorites to seen in the database. Going back must pop that child, and
 * the list must then show the new state, so the list is checked both before and after the tour.
 */
package ru.zalrolio.android.guide.view.fragment.favorites

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.view.widget.locations.MarkIndicator

/** Favorites: the list of favorite scenes, a panorama opened from it, marks after return. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest : AppTestSupport() {

    /**
     * A mark counts as set when the indicator's drawable state holds state_marked. The list rows
     * and the panorama's favorite button are both checked this way.
     */
    private fun MarkIndicator.marked() = drawableState.contains(R.attr.state_marked)

    /** Per row: caption, seen text, favorite mark. */
    private fun RecyclerView.rows() = children.map {
        // Rows are read from the RecyclerView's attached children, so only laid-out rows appear,
        // in display order. Comparing the whole list therefore checks the order as well as the
        // values.
        Triple(it.findViewById<TextView>(R.id.locations_scenes_adapter_caption).text.toString(),
            it.findViewById<TextView>(R.id.locations_scenes_adapter_seen).text.toString(),
            it.findViewById<MarkIndicator>(R.id.locations_scenes_adapter_favorite).marked())
    }.toList()

    @Test
    fun listsFavoritesOpensOneAndRefreshesMarksOnReturn() {
        val main = startApp().get()
        val db = GlobalContext.get().get<DBHelper>()
        db.addSceneToFavorites("pier")
        db.addSceneToFavorites("sobor")
        // The writes may finish off the test thread. Waiting for both keeps the fragment from
        // loading an empty or partial list.
        waitUntil { db.getScenesFromFavoritesSync().size == 2 }

        // Child 6 of the menu is expected to open the favorites screen. If it does not, the tag
        // lookup and cast below fail.
        main.findViewById<LinearLayout>(R.id.menu_content).getChildAt(6).performClick()
        val favorites = main.supportFragmentManager.findFragmentByTag("FavoritesFragment") as FavoritesFragment
        val list = favorites.requireView().findViewById<RecyclerView>(R.id.all_favorites_recycler_view)
        val sobor = "Спасо-Преображенский собор"
        val pier = "Монастырская пристань"
        // sobor is expected first although pier was added first, so the list's order is not the
        // insertion order.
        waitUntil { list.rows() == listOf(Triple(sobor, "Not seen", true), Triple(pier, "Not seen", true)) }

        list.getChildAt(0).performClick()
        val tour = favorites.childFragmentManager.findFragmentByTag("WebTourFragment")!!
        val web = tour.requireView().findViewById<WebView>(R.id.locations_scene_web_view)
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        // The URL is built from the test API's base URL, because no panoramas are extracted
        // locally in this run.
        assertEquals("${api.url}api/v1/photo_tours/c3a013fd/files/panos/sobor.png", shadowOf(web).lastLoadedUrl)
        val favorite = tour.requireView().findViewById<MarkIndicator>(R.id.tour_view_favorite)
        // A click before the listener is attached would change nothing, so the test waits for it.
        waitUntil { favorite.onMarkChangedListener != null }
        assertEquals(true, favorite.marked())
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly.
        // That call is what records the scene as seen.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        favorite.performClick()
        // Unmarking removes sobor from favorites while the finished page adds it to seen. Both
        // tables are awaited in one condition.
        waitUntil { db.getScenesFromFavoritesSync() == listOf("pier") && db.getScenesFromSeenSync() == listOf("sobor") }

        tour.requireView().findViewById<View>(R.id.locations_scene_web_view_back).performClick()
        // After return, sobor must keep its first place but now show Seen and no mark. This shows
        // the list refreshes when the tour closes.
        waitUntil { list.rows() == listOf(Triple(sobor, "Seen", false), Triple(pier, "Not seen", true)) }
        // The tour must be popped rather than left on the child back stack.
        assertEquals(0, favorites.childFragmentManager.backStackEntryCount)
    }
}
