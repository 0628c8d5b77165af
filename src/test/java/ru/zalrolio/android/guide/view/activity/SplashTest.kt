/*
 * Tests SplashActivity's data loading and its hand-off to MainActivity. splash() builds and sets
 * up a fresh activity, and opened takes the class name of the next activity it started. nextDialog
 * polls until a new AlertDialog is showing. apiDown points Network at a loopback port nothing
 * listens on to force load failures, and the tests later point it back at api.url so loading can
 * succeed. Repository, ScenesData and ExcursionsData are taken from the Koin global context, which
 * is where these tests read loaded state from.
 */
package ru.zalrolio.android.guide.view.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.data.ExcursionsData
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTestSupport() {

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent from the shadow's queue, unlike
     * peekNextStartedActivity used elsewhere, so a given start is seen by opened only once.
     */
    private fun opened(activity: SplashActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** Points the API at a loopback port nothing listens on. */
    private fun apiDown() {
        // Binding port 0 gets a free port from the system; use closes the socket before
        // Network.init, so nothing is listening on that port when requests are made.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        Network.init("http://127.0.0.1:$port/")
    }

    private fun nextDialog(last: AlertDialog?): AlertDialog {
        // Comparing by identity with the previous dialog makes the wait skip the one already up,
        // so a retry counts only once a different dialog is showing.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== last && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun loadsStoresAndOpensMainAfterThreeSeconds() {
        val splash = splash()
        val repository = GlobalContext.get().get<Repository>()
        // Real time passes for the requests while the looper clock stands still.
        val end = System.currentTimeMillis() + 20000
        // Each pass runs what has been posted to the main looper and then sleeps 10 ms; the loop
        // stops once the caches load or after 20 s, and the assert below then reports a timeout as
        // a failure.
        while (!repository.isCachesLoaded && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Twenty more idle-and-sleep rounds, about 200 ms, let follow-up work settle before the
        // check that nothing has been started yet.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(repository.isCachesLoaded)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // The looper clock moves only when it is advanced, so the 3000 ms pushed through idleFor
        // is what lets the delayed start of MainActivity come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, opened(splash))
        assertTrue(splash.isFinishing)
        assertEquals(7, GlobalContext.get().get<ScenesData>().value?.size)
        // Stored in the preference caches, so the next start can read them back.
        assertTrue(Repository().apply { readFromCaches(app) }.isCachesLoaded)
    }

    @Test
    fun failureOffersRetryThatLoadsAgain() {
        apiDown()
        val splash = splash()
        val first = nextDialog(null)
        // The positive button retries; with the API still down, a second and different dialog must
        // appear and nothing is started.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val second = nextDialog(first)
        assertNotSame(first, second)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Pointing back at the working server before the second retry lets that retry load and
        // open MainActivity.
        Network.init(api.url)
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, opened(splash))
    }

    @Test
    fun failureCloseFinishesAndLoadedCachesIgnoreFailure() {
        apiDown()
        val splash = splash()
        // The negative button closes: the splash finishes without starting any activity.
        nextDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        Network.init(api.url)
        // startApp runs against the working API before the partial and failing runs below, which
        // rely on data already being loaded.
        startApp()
        // An error status from the server is a failure too: the cached excursions stay
        val data = Files.createTempDirectory("api").toFile()
        File("stubs/api-data").copyRecursively(data)
        // Only the excursions file is removed from the copy, so that one request fails; the
        // asserted count of 2 can then only come from excursions loaded earlier.
        File(data, "c3a013fd/excursions.json").delete()
        val partial = ApiStandIn.start(dataDir = data)
        Network.init(partial.url)
        val withError = splash()
        waitUntil { shadowOf(withError).peekNextStartedActivity() != null }
        partial.stop()
        data.deleteRecursively()
        assertEquals(2, GlobalContext.get().get<ExcursionsData>().value?.size)

        // With the API down again but caches loaded, a new splash still opens MainActivity, and
        // the latest dialog is the same object as before, so no failure dialog was shown.
        apiDown()
        val last = ShadowAlertDialog.getLatestAlertDialog()
        val again = splash()
        waitUntil { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, opened(again))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === last)
    }

    @Test
    fun mainWithoutDataGoesBackToSplash() {
        // Setting up MainActivity with nothing loaded must send the user to SplashActivity and
        // finish, leaving the repository unloaded.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertTrue(main.isFinishing)
        assertFalse(GlobalContext.get().get<Repository>().isLoaded())
    }
}
