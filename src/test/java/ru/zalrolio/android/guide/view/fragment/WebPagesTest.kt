/*
 * Checks the WebView pages opened from the main menu. open starts the app, clicks the menu row
 * with the given title and keeps the page's WebView in web, so client and main are valid only
 * after open. Tests call the WebViewClient callbacks directly to drive the loading and error
 * views. They call shouldOverrideUrlLoading to see which links leave the page and which intent
 * each one starts. They pass new intents to the controller to test incoming site links.
 */
package ru.zalrolio.android.guide.view.fragment

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.webRequest
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.activity.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : AppTestSupport() {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so it always reads the activity of the controller most
     * recently set by open.
     */
    private val main get() = controller.get()
    private lateinit var web: WebView
    /**
     * Read through the shadow on each use, giving whatever client the page installed on the
     * WebView.
     */
    private val client: WebViewClient get() = shadowOf(web).webViewClient

    /** Starts the app and opens the main menu entry [title], returning the page's root view. */
    private fun open(title: Int): View {
        controller = startApp()
        main.findViewById<LinearLayout>(R.id.menu_content).children
            .single { it.findViewById<TextView>(R.id.text).text == main.getString(title) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = main.supportFragmentManager.fragments.single().requireView()
        web = page.findViewById(R.id.web_view)
        return page
    }

    /**
     * Removes the next queued start, so null means no activity was started since the previous
     * call.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun aboutShowsLoadingThenPageOrErrorWithRetry() {
        val page = open(R.string.main_activity_menu_about)
        val url = main.getString(R.string.url_about)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val loading = page.findViewById<View>(R.id.simple_loading_view)
        val spinner = page.findViewById<View>(R.id.loading_view)
        val error = page.findViewById<View>(R.id.loading_view_error_view)

        // onPageStarted shows the spinner; onPageFinished with no error hides the whole loading
        // view.
        client.onPageStarted(web, url, null)
        assertEquals(View.VISIBLE, spinner.visibility)
        client.onPageFinished(web, url)
        assertEquals(View.GONE, loading.visibility)

        // Errors other than connection failures leave the page to finish.
        client.onPageStarted(web, url, null)
        client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "", url)
        client.onPageFinished(web, url)
        assertEquals(View.GONE, loading.visibility)

        client.onPageStarted(web, url, null)
        // A host lookup failure keeps the loading view up after onPageFinished, with the spinner
        // swapped for the error view and its message.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", url)
        client.onPageFinished(web, url)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(main.getString(R.string.error_while_loading_page),
            page.findViewById<TextView>(R.id.loading_view_error_message).text.toString())

        // Retry reloads the WebView exactly once.
        page.findViewById<View>(R.id.loading_view_error_retry).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A failed image of the page leaves the page shown
        client.onPageStarted(web, url, null)
        // mainFrame = false marks a subresource request; the error code is the same host-lookup
        // code that brought up the error screen above, so only the frame flag decides the outcome.
        client.onReceivedError(web, webRequest("$url/logo.png", mainFrame = false), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = ""
        })
        client.onPageFinished(web, url)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun pageLinksOpenMailAndPhoneAppsOthersStayInPage() {
        open(R.string.main_activity_menu_orthodox_calendar)
        assertEquals(main.getString(R.string.url_calendar), shadowOf(web).lastLoadedUrl)
        // Returning true means the client took the link itself: mailto starts ACTION_SENDTO, and
        // tel starts ACTION_DIAL with the same URI. The https link returns false, so the WebView
        // loads it and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("mailto:info@guide.example")))
        assertEquals(Intent.ACTION_SENDTO, started().action)
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("tel:+100")))
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+100")).toUri(0), started().toUri(0))
        assertFalse(client.shouldOverrideUrlLoading(web, webRequest("https://guide.example/calendar/today")))
        assertNull(started())
        // With no mail app installed the link is dropped
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("mailto:info@guide.example")))
        assertNull(started())
    }

    @Test
    fun commemorationRoutesLinksByPrefix() {
        open(R.string.main_activity_menu_commemoration)
        assertEquals(main.getString(R.string.url_rites), shadowOf(web).lastLoadedUrl)
        // Every link listed, site addresses included, is handled outside the page; kind is the
        // expected intent action, or "tabs" for links that must open as Custom Tabs.
        listOf(
            "mailto:info@guide.example" to Intent.ACTION_SENDTO,
            "tel:+100" to Intent.ACTION_DIAL,
            "https://vk.com/guide" to Intent.ACTION_VIEW,
            "https://www.paypal.com/donate" to "tabs",
            "https://yoomoney.ru/to/1" to "tabs",
            "https://guide.example/rites/list" to Intent.ACTION_VIEW
        ).forEach { (url, kind) ->
            assertTrue(url, client.shouldOverrideUrlLoading(web, webRequest(url)))
            val intent = started()
            // Each started intent carries the link unchanged as its data URI.
            assertEquals(url, Uri.parse(url), intent.data)
            // Payment links go to Custom Tabs, which carry a session extra.
            assertEquals(url, kind == "tabs", intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
            if (kind != "tabs") assertEquals(url, kind, intent.action)
        }
        // Handing these links to other apps leaves the bottom bar shown.
        assertTrue(main.isBottomBarVisible())
        // A link that no installed app takes is dropped
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("viber://chat?number=100")))
        assertNull(started())
    }

    @Test
    fun siteLinksUnderRitesRefreshCommemoration() {
        open(R.string.main_activity_menu_commemoration)
        val rites = main.getString(R.string.url_rites)
        // follow delivers a VIEW intent to the running activity through newIntent, as an opened
        // site link would arrive, then drains the looper.
        fun follow(url: String, browsable: Boolean = true) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (browsable) intent.addCategory(Intent.CATEGORY_BROWSABLE)
            controller.newIntent(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An address outside the rites URL leaves the page unchanged, and so does one under it
        // without CATEGORY_BROWSABLE; only the browsable link under the rites URL is loaded.
        follow("https://guide.example/about")
        follow("$rites/thanks", browsable = false)
        assertEquals(rites, shadowOf(web).lastLoadedUrl)
        follow("$rites/thanks")
        assertEquals("$rites/thanks", shadowOf(web).lastLoadedUrl)
    }
}
