package ru.zalrolio.android.guide.network

import android.os.Looper
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.GET
import retrofit2.http.Path
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.view.utils.LoadingView
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.api.network.NetworkCall
import ru.zalrolio.android.network.api.network.error.NetworkApiExceptionError
import ru.zalrolio.android.network.api.network.error.NetworkError
import ru.zalrolio.android.network.data.media.MediaArchive
import ru.zalrolio.android.network.data.media.MediaArchiveWrapper
import ru.zalrolio.android.stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class NetworkTest : AppTestSupport() {

    /**
     * A test-only Retrofit interface that returns NetworkCall and is built per base URL, so a call
     * can target a stopped server.
     */
    private interface Archives {
        @GET("api/v1/photo_tours/{id}/media_archives")
        fun get(@Path("id") id: String): NetworkCall<MediaArchiveWrapper>
    }

    /** Records what reaches the view and on which thread. */
    private class Recorder : LoadingView<MediaArchiveWrapper> {
        var result: MediaArchiveWrapper? = null
        var error: NetworkError? = null
        var calls = 0
        var onMain = true

        override fun onLoaded(result: MediaArchiveWrapper?) = record { this.result = result }
        override fun onFailed(error: NetworkError?) = record { this.error = error }

        /**
         * onMain stays true only if every callback so far ran on the main looper.
         */
        private fun record(set: () -> Unit) {
            calls++
            onMain = onMain && Looper.getMainLooper().isCurrentThread
            set()
        }
    }

    private fun archives(url: String = api.url) = Network.serviceProvider.createService<Archives>(url)

    @Test
    fun apiServiceReadsTheStandIn() {
        val service = Network.serviceProvider.apiService
        val archive = service.getMediaArchives("c3a013fd").body()!!.mediaArchives!!.single()
        assertEquals("${api.url}api/v1/photo_tours/c3a013fd/files/panoramas_v1.zip", archive.contentUrl)
        assertEquals(Date.from(java.time.Instant.parse("2021-06-03T12:00:00Z")), archive.createdAt)

        val missing = service.getScenesSync("nope")
        assertEquals(404, missing.code())
        val error = NetworkError.fromJson(missing.errorBody()!!.string(), missing.code())
        assertEquals("Not found", error.message)
        // toString has the form NetworkError:code.kind, here 404 and ApiError.
        assertEquals("NetworkError:404.ApiError", error.toString())
    }

    @Test
    fun datesAndErrorBodies() {
        val json = Network.toJson(MediaArchive(1, null, null, Date(1500)))
        // Dates are written in UTC with milliseconds, so 1500 ms becomes 00:00:01.500Z, and
        // reading the JSON back gives the same Date.
        assertTrue(json, json.contains("\"created_at\":\"1970-01-01T00:00:01.500Z\""))
        assertEquals(Date(1500), Network.fromJson<MediaArchive>(json, MediaArchive::class.java).createdAt)
        // The offset is applied: 03:00:02 at +03:00 is 00:00:02 UTC, that is, 2000 ms.
        val offset = Network.fromJson<MediaArchive>("""{"created_at":"1970-01-01T03:00:02+03:00"}""", MediaArchive::class.java)
        assertEquals(Date(2000), offset.createdAt)

        // HTML, empty and null bodies all fall back to the same unknown error, and its toString
        // ends in null.
        for (body in listOf("<html>Bad gateway</html>", "", null)) {
            val error = NetworkError.fromJson(body, 502)
            assertEquals("Unknown Network Error", error.message)
            assertEquals("NetworkError:502.null", error.toString())
        }
    }

    @Test
    fun networkCallDeliversOnTheMainThread() {
        val loaded = Recorder()
        archives().get("c3a013fd").enqueue(LoadingListener(loaded))
        val missing = Recorder()
        archives().get("nope").enqueue(LoadingListener(missing))
        // Both callbacks come through the main looper, which waitUntil keeps running.
        waitUntil { loaded.calls > 0 && missing.calls > 0 }
        assertEquals(1, loaded.result!!.mediaArchives!!.single().id)
        assertEquals("Not found", missing.error!!.message)
        assertTrue(loaded.onMain && missing.onMain)

        val down = ApiStandIn.start().apply { stop() }
        val refused = Recorder()
        archives(down.url).get("c3a013fd").enqueue(LoadingListener(refused))
        waitUntil { refused.calls > 0 }
        assertTrue(refused.error is NetworkApiExceptionError)
        assertTrue(refused.onMain)
    }

    @Test
    fun cancelBeforeEnqueueReportsNothing() {
        val canceled = Recorder()
        val call = archives().get("c3a013fd")
        call.cancel()
        call.enqueue(LoadingListener(canceled))
        val next = Recorder()
        // A second call on the same service shows when the first would have answered; the sleep
        // and idle give any late callback of the canceled call time to arrive before checking that
        // none did.
        archives().get("c3a013fd").enqueue(LoadingListener(next))
        waitUntil { next.calls > 0 }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(call.isCanceled)
        assertEquals(0, canceled.calls)
        assertNull(canceled.error)
    }
}
