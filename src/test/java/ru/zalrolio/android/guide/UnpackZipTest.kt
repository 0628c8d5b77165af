/*
 * Runs UnpackZipService's job directly, once per case, against files placed in the download and
 * offline folders, and reads each outcome from the status broadcasts the job sends. findZipFile is
 * checked separately: it matches a requested archive name against the files in the download
 * folder. The unzip helper clears earlier broadcasts before each run, so each call sees only its
 * own statuses, and the first of these must be STARTED.
 */
package ru.zalrolio.android.guide

import android.app.job.JobParameters
import android.os.PersistableBundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrolio.android.guide.io.UnpackZipService
import ru.zalrolio.android.guide.io.UnpackZipService.ExtractingStatus
import ru.zalrolio.android.guide.io.findZipFile
import ru.zalrolio.android.guide.util.ACTION_UNZIP

/** The unzip job's outcomes and the archive name rules. */
@RunWith(RobolectricTestRunner::class)
class UnpackZipTest : AppTestSupport() {

    /**
     * The folder the job reads archives from; offline is where it extracts them.
     */
    private val downloaded get() = File(app.getExternalFilesDir("downloadExternal"), "downloadedPanos")
    private val offline get() = File(app.filesDir, "offlinePanos")

    @Test
    fun jobReportsEachOutcome() {
        // The download folder does not exist yet, so the named archive is not found.
        assertEquals(ExtractingStatus.ZIP_FILE_NOT_FOUND, unzip("panoramas_v1.zip"))
        downloaded.mkdirs()
        File(downloaded, "panoramas.rar").writeText("x")
        // An existing file that is not a zip ends in ERROR_WHILE_EXTRACTING rather than
        // ZIP_FILE_NOT_FOUND.
        assertEquals(ExtractingStatus.ERROR_WHILE_EXTRACTING, unzip("panoramas.rar"))

        // An entry leaving the target folder aborts; the earlier extraction stays.
        File(offline, "old.txt").also { it.parentFile!!.mkdirs() }.writeText("old")
        File(offline, "loaded.ok").createNewFile()
        ZipOutputStream(File(downloaded, "evil.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("a.txt")); it.write(1)
            it.putNextEntry(ZipEntry("../../outside.txt")); it.write(2)
        }
        // The first entry is valid, but the second resolves two levels above the extraction
        // folder. Nothing may land outside, the working unzip folder must be gone, and the old
        // extraction with its marker must stay.
        assertEquals(ExtractingStatus.ERROR_WHILE_EXTRACTING, unzip("evil.zip"))
        assertFalse(File(app.filesDir.parentFile, "outside.txt").exists())
        assertFalse(File(app.filesDir, "unzip").exists())
        assertTrue(File(offline, "old.txt").exists() && File(offline, "loaded.ok").exists())

        // A download that holds no zip (a web page saved under the archive's name) fails too.
        File(downloaded, "page.zip").writeText("<html>Sign in to the Wi-Fi</html>")
        assertEquals(ExtractingStatus.ERROR_WHILE_EXTRACTING, unzip("page.zip"))
        assertTrue(File(offline, "old.txt").exists())

        // A cut archive fails and its partial files go
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1); it.putNextEntry(ZipEntry("b.txt")) }
        }.toByteArray()
        File(downloaded, "cut.zip").writeBytes(zip.copyOf(String(zip, Charsets.ISO_8859_1).lastIndexOf("PK\u0003\u0004") + 32))
        assertEquals(ExtractingStatus.ERROR_WHILE_EXTRACTING, unzip("cut.zip"))
        assertFalse(File(app.filesDir, "unzip").exists())

        // Success replaces the earlier extraction, marks it and drops the archive.
        File("stubs/api-data/c3a013fd/files/panoramas_v1.zip").copyTo(File(downloaded, "PANOS.ZIP"))
        assertEquals(ExtractingStatus.SUCCESS, unzip("PANOS.ZIP"))
        assertTrue(File(offline, "panos/pier.png").exists() && File(offline, "loaded.ok").exists())
        assertFalse(File(offline, "old.txt").exists())
        // The archive is deleted only after a successful extraction.
        assertFalse(File(downloaded, "PANOS.ZIP").exists())
    }

    @Test
    fun findZipFileNameRules() {
        // No name matches before the folder exists.
        assertNull(findZipFile(app, "a.zip"))
        downloaded.mkdirs()
        listOf("A.ZIP", "b.zip", "notes.txt").forEach { File(downloaded, it).writeText("x") }
        // Null, blank and non-zip names give null, and a name matches only with its exact case, so
        // a.zip misses A.ZIP while A.ZIP and b.zip are found.
        assertNull(findZipFile(app, null))
        assertNull(findZipFile(app, " "))
        assertNull(findZipFile(app, "notes.txt"))
        assertNull(findZipFile(app, "a.zip"))
        assertEquals("A.ZIP", findZipFile(app, "A.ZIP")?.name)
        assertEquals("b.zip", findZipFile(app, "b.zip")?.name)
    }

    /** Runs the job as the scheduler would and returns the status it broadcasts last. */
    private fun unzip(name: String): ExtractingStatus {
        shadowOf(app).clearBroadcastIntents()
        val extras = PersistableBundle().apply { putString(UnpackZipService.FILE_NAME_KEY, name) }
        val service = Robolectric.setupService(UnpackZipService::class.java)
        service.onStartJob(JobParameters(null, null, UnpackZipService.DEFAULT_JOB_ID, extras, null, null, 0, false, false, false, null, null, null))
        waitUntil { shadowOf(service).isJobFinished }
        // Only broadcasts with ACTION_UNZIP count, and each carries its status under STATUS.
        val statuses = shadowOf(app).broadcastIntents.filter { it.action == ACTION_UNZIP }
            .map { it.getSerializableExtra("STATUS") }
        assertEquals(ExtractingStatus.STARTED, statuses.first())
        return statuses.last() as ExtractingStatus
    }
}
