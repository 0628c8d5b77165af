/*
 * Shows a web page in the base web-view fragment and keeps the WebView from following any link
 * itself. SimpleWebClient sends both shouldOverrideUrlLoading overloads to handleUrl, which
 * chooses by URL prefix. Mail and phone links go to helper functions, payment hosts open in a
 * Chrome tab through MainActivity, and anything else goes to an ACTION_VIEW intent. refreshWithUrl
 * posts a new page load onto the fragment's handler.
 */
package ru.zalrolio.android.guide.view.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.util.webView.openMailApp
import ru.zalrolio.android.guide.util.webView.openTel
import ru.zalrolio.android.guide.view.activity.main.MainActivity

import timber.log.Timber

class RitesWebViewFragment : BaseSimpleWebViewFragment() {

    override fun webClient(): DefaultWebClient {
        return SimpleWebClient()
    }

    /**
     * Returns true, so the WebView does not load the URL, whenever both arguments are non-null,
     * even when starting an activity fails; if either is null it returns false and the WebView
     * loads the page normally.
     */
    fun handleUrl(context: Context?, url: String?): Boolean {
        if (url != null && context != null) {
            try {
                when {
                    url.startsWith("mailto:") -> context.openMailApp(url)
                    url.startsWith("tel:") -> context.openTel(url)
                    url.startsWith("https://youtube.com") ||
                    url.startsWith("https://www.youtube.com") ||
                    url.startsWith("https://youtu.be") ||
                    url.startsWith("https://www.instagram.com") ||
                    url.startsWith("https://instagram.com") ||
                    url.startsWith("https://www.facebook.com") ||
                    url.startsWith("https://facebook.com") ||
                    url.startsWith("https://fb.com") ||
                    url.startsWith("https://vk.com") ||
                    url.startsWith("https://vkontakte.ru") ||
                    url.startsWith("https://ok.ru") ||
                    url.startsWith("http://odnoklassniki.ru") ||
                    url.startsWith("https://twitter.com") -> {
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            context.startActivity(this)
                        }
                    }
                    // Payment hosts and chrome-extension URLs open in a Chrome tab; the non-null
                    // cast requires the fragment to be attached to a MainActivity.
                    url.startsWith("https://pay.google.com") ||
                    url.startsWith("https://money.yandex.ru") ||
                    url.startsWith("https://kassa.yandex.ru") ||
                    url.startsWith("https://tinkoff.ru") ||
                    url.startsWith("https://www.tinkoff.ru") ||
                    url.startsWith("https://www.paypal.com") ||
                    url.startsWith("https://paypal.com") ||
                    url.startsWith("https://yoomoney.ru/") ||
                    url.startsWith("chrome-extension://") -> {
                        (activity as MainActivity).openChromeTabs(url)
                    }
                    else -> {
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            context.startActivity(this)
                        }
                    }
                }
            } catch (e: ActivityNotFoundException) {
                // No installed app takes the link; it is dropped.
                Timber.e(e)
            }
            return true
        }
        return false
    }

    /**
     * The loading view is looked up when the client is built; if the fragment has no view yet,
     * null is passed to DefaultWebClient.
     */
    inner class SimpleWebClient : DefaultWebClient(view?.findViewById(R.id.simple_loading_view)) {

        /**
         * Overload that receives a WebResourceRequest; its URL is logged, then turned into a
         * string for handleUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Timber.d("override uri: ${request?.url}")
            return this@RitesWebViewFragment.handleUrl(context, request?.url?.toString())
        }

        /**
         * The older string-based overload is delegated the same way, so both entry points give the
         * same result.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return this@RitesWebViewFragment.handleUrl(context, url)
        }
    }

    /**
     * Posting defers the load to the handler's queue; with no handler nothing loads, and any
     * exception from loadUrl is logged rather than thrown.
     */
    fun refreshWithUrl(url: String) {
        handler?.post {
            try {
                loadUrl(url)
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
    }

    companion object {

        /**
         * A tag string equal to the class name, used to find this fragment by tag.
         */
        const val fragmentTag = "RitesWebViewFragment"

        /**
         * Sets args as the new fragment's arguments bundle, which the fragment framework keeps
         * when the fragment is recreated.
         */
        fun instantiate(args: Bundle): RitesWebViewFragment {
            return RitesWebViewFragment().apply {
                arguments = args
            }
        }
    }
}
