package ru.zalrolio.android.guide

import android.app.DownloadManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.mapbox.mapboxsdk.offline.OfflineManager
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import ru.zalrolio.android.guide.io.UnpackZipService
import ru.zalrolio.android.guide.util.prefs.PreferencesHolder
import ru.zalrolio.android.guide.view.activity.main.MainActivity

/** The settings screen, the offline panoramas chain and the offline maps. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestSupport() {

    private val sampleZip = File("stubs/api-data/c3a013fd/files/panoramas_v1.zip")
    private val scheduler get() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Test
    fun downloadUnzipsAndServesPanoramas() {
        // 262144 free blocks let the download start, and downloadNeedsOneGigabyte shows that
        // 262143 do not, so the space check sits exactly at this count.
        freeBlocks(262144)
        val controller = startApp()
        val main = controller.get()
        openSettings(main)
        assertEquals(R.string.settings_state_none, status(main))

        click(main, R.id.settings_download)
        waitUntil { status(main) == R.string.settings_state_downloading }
        assertEquals(1, shadowOf(downloads).requestCount)
        // The app stores the request's id in its preferences; the test looks the request up in the
        // shadowed DownloadManager by that id.
        val id = GlobalContext.get().get<PreferencesHolder>().downloadedZipPreferences.getLastDownloadId(app)!!
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(api.url + "api/v1/photo_tours/c3a013fd/files/panoramas_v1.zip", request.uri.toString())

        // The download lands where the request put it; a failed one starts nothing.
        val target = File(app.getExternalFilesDir("downloadExternal"), "downloadedPanos/panoramas_v1.zip")
        // The downloaded file must land at this path, because the copy below puts the archive here
        // and the unzip job looks for it in this folder.
        assertEquals(target.path, request.destination.path)
        sampleZip.copyTo(target)
        // A FAILED status must not schedule the unzip job, which the null pending job confirms;
        // only the second broadcast, with SUCCESSFUL, schedules it.
        request.status = DownloadManager.STATUS_FAILED
        downloadComplete(id)
        assertNull(scheduler.getPendingJob(UnpackZipService.DEFAULT_JOB_ID))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        downloadComplete(id)

        // The job extracts into offlinePanos and writes the loaded.ok marker, then shows a success
        // dialog that must be confirmed before the status reads extracted.
        runUnzipJob()
        assertTrue(File(app.filesDir, "offlinePanos/loaded.ok").exists())
        confirmDialog(app.getString(R.string.notification_message_unzipping_success))
        assertEquals(R.string.settings_state_extracted, status(main))

        val expected = ZipFile(sampleZip).use { it.getInputStream(it.getEntry("panos/pier.png")).readBytes() }
        // Bytes served on port 8084 must equal the zip entry of the same path, so for this entry
        // the URL path equals the entry path inside the extracted folder.
        assertArrayEquals(expected, URL("http://localhost:8084/panos/pier.png").readBytes())
        // The server stops with the activity and starts again with the new one.
        controller.recreate()
        assertArrayEquals(expected, URL("http://localhost:8084/panos/pier.png").readBytes())
    }

    @Test
    fun downloadNeedsOneGigabyte() {
        // One block fewer than in the successful test: the download is refused with a toast, no
        // request reaches the DownloadManager and the status stays none.
        freeBlocks(262143)
        val main = startApp().get()
        openSettings(main)
        click(main, R.id.settings_download)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.settings_not_enough_space) }
        assertEquals(0, shadowOf(downloads).requestCount)
        assertEquals(R.string.settings_state_none, status(main))
    }

    @Test
    fun unzipsDownloadedArchiveThenRemoves() {
        // A finished download is set up without the DownloadManager: the archive goes into the
        // download folder and its name into the preferences before the app starts, so settings
        // open in the downloaded state.
        sampleZip.copyTo(File(app.getExternalFilesDir("downloadExternal"), "downloadedPanos/panoramas_v1.zip"))
        GlobalContext.get().get<PreferencesHolder>().downloadedZipPreferences.set(app, "panoramas_v1.zip")
        val main = startApp().get()
        openSettings(main)
        assertEquals(R.string.settings_state_downloaded, status(main))

        click(main, R.id.settings_unzip)
        // The unzip button only schedules the job, so the test waits until the job is pending.
        waitUntil { scheduler.getPendingJob(UnpackZipService.DEFAULT_JOB_ID) != null }
        // With the server's port taken, the app says so instead of crashing
        ServerSocket(8084).use {
            runUnzipJob()
            confirmDialog(app.getString(R.string.notification_message_unzipping_success))
        }
        // Any shown dialog may carry the server message, because the success dialog is the latest
        // one.
        assertTrue(ShadowDialog.getShownDialogs().any {
            it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.unable_to_start_server)
        })
        assertEquals(R.string.settings_state_extracted, status(main))
        // A successful extraction deletes the downloaded archive.
        assertFalse(File(app.getExternalFilesDir("downloadExternal"), "downloadedPanos/panoramas_v1.zip").exists())

        click(main, R.id.settings_remove)
        waitUntil { status(main) == R.string.settings_state_none }
        assertFalse(File(app.filesDir, "offlinePanos").exists())
    }

    @Test
    fun loadMapsMergesBundledMap() {
        // Regions that already exist are counted first, so the check below looks only at those
        // added by the button.
        val regions = OfflineManager.getInstance(app).regions
        val before = regions.size
        val main = startApp().get()
        openSettings(main)
        click(main, R.id.settings_load_maps)
        waitUntil { regions.size > before }
        assertEquals(listOf(1L to "Valaam"), regions.drop(before).map { it.id to it.name })
    }

    /**
     * Registers the shadowed space of external storage: 1000000 blocks in total, with the given
     * count both free and available.
     */
    private fun freeBlocks(available: Int) =
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, available, available)

    private fun openSettings(main: MainActivity) {
        val settings = app.getString(R.string.main_activity_menu_settings)
        main.findViewById<LinearLayout>(R.id.menu_content).children
            .first { it.findViewById<TextView>(R.id.text).text == settings }.performClick()
        // The settings fragment loads after the click, so the test waits until the status view
        // exists and has text.
        waitUntil { main.findViewById<TextView?>(R.id.settings_status)?.text?.isNotEmpty() == true }
    }

    private fun click(main: MainActivity, id: Int) {
        main.findViewById<Button>(id).performClick()
        // Idling the main looper runs what the click posted; work on background threads still
        // needs waitUntil.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(main: MainActivity): Int {
        val text = main.findViewById<TextView>(R.id.settings_status).text.toString()
        // Maps the status text back to its string resource by comparing it with each state's text;
        // first throws when none matches, which fails the test.
        return listOf(R.string.settings_state_none, R.string.settings_state_downloading, R.string.settings_state_downloaded,
            R.string.settings_state_extracted, R.string.settings_state_unpacking).first { app.getString(it) == text }
    }

    /** What DownloadManager sends when a download ends; the manifest's receiver takes it. */
    private fun downloadComplete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling delivers the broadcast to the receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Does what the scheduler would: starts the scheduled job, and drops it once it has finished. */
    private fun runUnzipJob() {
        // The job must already be pending; !! fails the test otherwise.
        val job = scheduler.getPendingJob(UnpackZipService.DEFAULT_JOB_ID)!!
        val service = Robolectric.setupService(UnpackZipService::class.java)
        // Passes the scheduled job's id and extras, with the other arguments null, zero or false,
        // to a service Robolectric created.
        service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        waitUntil { shadowOf(service).isJobFinished }
        // Cancelling clears the pending job as the system would after completion, so a later
        // getPendingJob finds none.
        scheduler.cancel(job.id)
    }

    private fun confirmDialog(message: String) {
        // Waits for a dialog to show, checks its message and presses the positive button, then
        // idles so the click takes effect.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
