/*
 * Checks small app utilities one at a time: the silent notification channel App creates, the
 * two-level bitmap cache for the main background, and the byte-sized memory cache. It also covers
 * the Timber tree that forwards only warnings and errors and the web server's extension-to-MIME
 * lookup. The bitmap tests read disk state through a new BitmapCache over the same files folder,
 * which tells memory hits from disk hits.
 */
package ru.zalrolio.android.guide.util

import android.app.ActivityManager
import android.app.NotificationManager
import android.graphics.Bitmap
import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.util.cache.BitmapCache
import ru.zalrolio.android.guide.util.cache.BitmapEntity
import ru.zalrolio.android.guide.util.cache.MemoryBitmapCache
import ru.zalrolio.android.guide.util.files.AppFilesManager
import ru.zalrolio.android.guide.util.notification.createChannel
import ru.zalrolio.android.guide.webserver.MimeTypes
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest : AppTestSupport() {

    /**
     * ARGB_8888 uses 4 bytes per pixel, so a bitmap with side n costs 4·n² bytes.
     */
    private fun bitmap(size: Int = 4) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

    @Test
    fun appCreatesTheSilentChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel already exists after App's onCreate, so the test only reads it.
        val channel = manager.getNotificationChannel(app.getString(R.string.default_silent_channel_id))
        assertEquals(app.getString(R.string.channel_name_silent), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
        // createChannel with these arguments throws IllegalArgumentException, which runCatching
        // captures.
        assertTrue(runCatching { createChannel(app, R.string.channel_name_silent, R.string.channel_name_silent) }
                .exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun mainBackgroundKeepsOnlyTheNewest() {
        val dir = File(app.filesDir, "mainBgDir")
        val cache = BitmapCache(app)
        val first = bitmap()
        cache.putMainBackground(app, "https://a/1.jpg", first)
        assertSame(first, cache.getMainBackground(app, "https://a/1.jpg"))
        // The disk copy is named by the md5 of its URL, and it is the only file in the folder.
        assertEquals(listOf("https://a/1.jpg".md5()), dir.list()!!.toList())

        cache.putMainBackground(app, "https://a/2.jpg", bitmap())
        // The old file is removed in the background, hence the wait.
        waitUntil { dir.list()!!.toList() == listOf("https://a/2.jpg".md5()) }
        assertFalse(AppFilesManager.isMainBackgroundPresent(app, "https://a/1.jpg"))

        // A recycled memory entry is a miss (its disk copy is gone); a new cache reads the disk.
        first.recycle()
        assertNull(cache.getMainBackground(app, "https://a/1.jpg"))
        // A new cache starts with empty memory, so this hit comes from the disk file.
        assertNotNull(BitmapCache(app).getMainBackground(app, "https://a/2.jpg"))

        // Blurred copies stay in memory only.
        val blurred = bitmap()
        cache.putBluredMainBackground(app, "https://a/2.jpg", blurred)
        assertSame(blurred, cache.getBluredMainBackground(app, "https://a/2.jpg"))
        // A new cache misses the blurred copy, and the folder still holds just one file.
        assertNull(BitmapCache(app).getBluredMainBackground(app, "https://a/2.jpg"))
        assertEquals(1, dir.list()!!.size)
    }

    @Test
    fun memoryCacheCountsBytes() {
        val cache = MemoryBitmapCache(app)
        val memoryClass = app.getSystemService(ActivityManager::class.java).memoryClass
        // maxSize is an eighth of the memory class in bytes; with a memory class of 16, that is
        // 16·1024·1024/8 = 2097152.
        assertEquals(memoryClass * 1024 * 1024 / 8, cache.maxSize())
        // Each bitmap takes a little over half the cache.
        val side = 1 + Math.sqrt(cache.maxSize() / 8.0).toInt()
        cache.put("a", BitmapEntity(bitmap(side), "a"))
        cache.put("b", BitmapEntity(bitmap(side), "b"))
        assertNull(cache.get("a"))
        assertNotNull(cache.get("b"))
    }

    @Test
    fun crashReportingTreeLogsOnlyWarningsAndErrors() {
        // Called directly, the tree sends only e and w to Log; the i and d calls with the info
        // exception leave no entry.
        val tree = CrashReportingTree()
        val error = RuntimeException("e")
        val warning = RuntimeException("w")
        val info = RuntimeException("i")
        tree.e(error, "failed")
        tree.w(warning, "odd")
        tree.i(info, "note")
        tree.d(info, "debug")
        val logs = ShadowLog.getLogs()
        assertEquals(listOf(Log.ERROR), logs.filter { it.throwable === error }.map { it.type })
        assertEquals(listOf(Log.WARN), logs.filter { it.throwable === warning }.map { it.type })
        assertTrue(logs.none { it.throwable === info })

        // Planted by the app, it passes each message on to the log
        Timber.i("planted note")
        assertTrue(ShadowLog.getLogs().any { it.type == Log.INFO && it.msg == "planted note" })
    }

    @Test
    fun mimeTypes() {
        // The extension is matched regardless of case, after any path.
        assertEquals("audio/mpeg", MimeTypes.mimeType("/Sound/A.MP3"))
        assertEquals("text/html", MimeTypes.mimeType("tour.htm"))
        assertEquals("text/html", MimeTypes.mimeType(".html"))
        assertEquals("text/javascript", MimeTypes.mimeType(".js"))
        assertEquals("audio/x-mpegurl", MimeTypes.mimeType(".m3u8"))
        assertEquals("application/x-mpegurl", MimeTypes.mimeType(".m3u"))
        assertEquals("video/mp2p", MimeTypes.mimeType(".mpg"))
        // A query string after the extension gives no type, as do an unknown extension and null.
        assertNull(MimeTypes.mimeType(".mp3?x=1"))
        assertNull(MimeTypes.mimeType(".json"))
        assertNull(MimeTypes.mimeType(null))
    }
}
