package ru.zalrolio.android.guide

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.zalrolio.android.guide.db.ValaamDb
import ru.zalrolio.android.guide.view.activity.SplashActivity
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.stubs.ApiStandIn

/**
 * The app as Robolectric creates it from the manifest, its API pointed at the stand-in on
 * loopback.
 */
abstract class AppTestSupport {
    lateinit var api: ApiStandIn
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startApi() {
        api = ApiStandIn.start()
        Network.init(api.url)
    }

    @After
    fun stopAll() {
        api.stop()
        WebServer.stopServer()
        // The database instance is static: the next test starts with a new one.
        ValaamDb.destroyDb()
        stopKoin()
    }

    /** Runs the main looper, letting background work go on, until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Opens the splash, lets it load from the API and returns the main screen it opens. */
    fun startApp(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val shadow = shadowOf(splash.get())
        waitUntil { shadow.peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadow.nextStartedActivity).setup()
            .also { waitUntil { it.get().supportFragmentManager.fragments.isNotEmpty() } }
    }
}

/** A GET of [url], by default for the main frame, as a WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}
