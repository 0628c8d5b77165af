/*
 * Tests WebServer over panoramas unpacked from the test archive. extract rebuilds the unzip job's
 * output, and get makes plain HTTP GETs to port 8084, returning status, content type and body. The
 * first test checks that launch starts the server and that it serves the bundled tour page and the
 * archive's files. It also checks that with the API stopped, the locations previews and the
 * panorama are served locally. The second test checks that escaped parent paths and missing files
 * give empty bodies, and that a deleted folder gives status 500.
 */
package ru.zalrolio.android.guide.webserver

import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.io.removeFiles
import ru.zalrolio.android.guide.view.fragment.locations.LocationsFragment

/** The local web server over the extracted panoramas. */
@RunWith(RobolectricTestRunner::class)
class WebServerTest : AppTestSupport() {

    /**
     * The archive is opened relative to the working directory. Its entries are the exact bytes the
     * server must return.
     */
    private val zip = ZipFile("stubs/api-data/c3a013fd/files/panoramas_v1.zip")

    /** What the unzip job leaves: the archive's files under offlinePanos and loaded.ok. */
    private fun extract(): File {
        val dir = File(app.filesDir, "offlinePanos")
        zip.entries().asSequence().forEach { entry ->
            File(dir, entry.name).apply { parentFile!!.mkdirs() }.writeBytes(zip.getInputStream(entry).readBytes())
        }
        // loaded.ok is written only after every entry has been written.
        File(dir, "loaded.ok").createNewFile()
        return dir
    }

    private fun get(path: String): Triple<Int, String?, ByteArray> {
        val http = URL("http://localhost:8084$path").openConnection() as HttpURLConnection
        // For status 400 and above the body comes from the error stream, since reading inputStream
        // would throw.
        val body = (if (http.responseCode < 400) http.inputStream else http.errorStream).use { it.readBytes() }
        return Triple(http.responseCode, http.contentType, body)
    }

    @Test
    fun startsOverExtractedPanoramasServesTourAndThumbnails() {
        extract()
        val main = startApp().get()
        assertTrue(WebServer.isServerStarted())
        val tour = app.assets.open("vtour/tour.html").readBytes()
        // Both the root path and /tour.html serve the tour page from the app's assets, not from
        // the archive.
        assertArrayEquals(tour, get("/").third)
        assertEquals(Triple(200, "text/html", tour.toList()), get("/tour.html").run { Triple(first, second, third.toList()) })
        val preview = get("/previews/sobor.png")
        assertEquals("image/png", preview.second)
        assertArrayEquals(zip.getInputStream(zip.getEntry("previews/sobor.png")).readBytes(), preview.third)

        // With the API gone, thumbnails can only come from the local server
        api.stop()
        main.findViewById<LinearLayout>(R.id.menu_content).getChildAt(1).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("LocationsFragment")?.isResumed == true }
        val screen = main.supportFragmentManager.findFragmentByTag("LocationsFragment") as LocationsFragment
        fun rows() = screen.childFragmentManager.fragments.filter { it.isResumed }
            .mapNotNull { it.view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view) }
            .flatMap { it.children.toList() }
        // Two rows are the two root groups.
        waitUntil { rows().size == 2 }
        val images = listOf(R.id.locations_groups_adapter_preview_1, R.id.locations_groups_adapter_preview_2,
            R.id.locations_groups_adapter_preview_3).map { rows()[0].findViewById<ImageView>(it) }
        // The API is down, so each preview can only get a bitmap through Glide from the local
        // server.
        waitUntil { images.all { (it.drawable as BitmapDrawable?)?.bitmap != null } }

        // A panorama opens the local tour page at its scene
        rows()[0].performClick()
        fun sobor() = rows().firstOrNull {
            it.findViewById<TextView?>(R.id.locations_scenes_adapter_caption)?.text == "Спасо-Преображенский собор" }
        waitUntil { sobor() != null }
        sobor()!!.performClick()
        waitUntil { screen.childFragmentManager.findFragmentByTag("WebTourFragment")?.isResumed == true }
        val web = screen.childFragmentManager.findFragmentByTag("WebTourFragment")!!.requireView()
            .findViewById<WebView>(R.id.locations_scene_web_view)
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        // The local page receives the scene through the startscene query parameter.
        assertEquals("http://localhost:8084?startscene=sobor", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun servesNothingOutsideTheExtractedFolder() {
        val dir = extract()
        // A sibling folder whose name starts with offlinePanos checks that paths are not accepted
        // by name prefix alone.
        File(app.filesDir, "offlinePanos_old").mkdirs()
        File(app.filesDir, "offlinePanos_old/secret.txt").writeText("secret")
        File(app.filesDir, "secret.txt").writeText("secret")
        // Starts the server directly, without launching the app.
        WebServer.startIfNeeded(app)

        // %2e%2e is an encoded "..". An empty body shows that nothing above the folder is served.
        assertEquals(0, get("/%2e%2e/secret.txt").third.size)
        assertEquals(0, get("/%2e%2e/offlinePanos_old/secret.txt").third.size)
        assertEquals(0, get("/previews/none.png").third.size)

        // Files removed while it runs: an error, not a file
        removeFiles(app)
        assertFalse(dir.exists())
        // Only the status is checked here. A missing root folder gives 500, while a missing file
        // in a present folder gives an empty body.
        assertEquals(500, get("/previews/sobor.png").first)
    }
}
