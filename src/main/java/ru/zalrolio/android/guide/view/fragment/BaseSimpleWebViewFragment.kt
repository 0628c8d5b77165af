/*
 * Shows one web page in a fragment. The page address comes from a WebViewTarget in the arguments,
 * the WebView is set up and loaded once the view exists, and a loading view shows progress and
 * errors. DefaultWebClient drives that loading view from page callbacks and keeps an error flag
 * under one lock, so a failed load keeps its error on screen instead of hiding it when the page
 * finishes. reload, loadUrl and the lifecycle overrides look the WebView up again through the
 * fragment's view each time, so they do nothing before the view exists or after it is gone.
 */
package ru.zalrolio.android.guide.view.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.androidBugs.LollipopFixedWebView
import ru.zalrolio.android.guide.util.webView.initSimpleWebView
import ru.zalrolio.android.guide.view.widget.loading.LoadingViewListener
import ru.zalrolio.android.guide.view.widget.loading.SimpleLoadingView

import timber.log.Timber

/**
 * Subclasses may override webClient to supply their own DefaultWebClient subclass. The arguments
 * must hold a WebViewTarget under WebViewTargetKey, or the first reload and getUrl throw.
 */
abstract class BaseSimpleWebViewFragment : BaseFragment() {

    /**
     * The address is a string resource, resolved with getString before loading.
     */
    enum class WebViewTarget(val urlRes: Int) {
        CALENDAR(R.string.url_calendar),
        ABOUT(R.string.url_about),
        PRAYER_BOOK(R.string.url_prayer_book),
        RITES(R.string.url_rites)
    }

    companion object {
        /**
         * Key under which FragmentNavigationManager stores the WebViewTarget with putSerializable.
         */
        const val WebViewTargetKey: String = "WebViewTarget"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_web_view, null)
    }

    /**
     * The client is set before the first reload so that it sees the first onPageStarted. The retry
     * button calls the same reload.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<LollipopFixedWebView>(R.id.web_view).initSimpleWebView()
        view.findViewById<LollipopFixedWebView>(R.id.web_view).webViewClient = webClient()
        reload()
        view.findViewById<SimpleLoadingView>(R.id.simple_loading_view).setRetryListener(object : LoadingViewListener {
            override fun onRetry() {
                reload()
            }
        })
    }

    open protected fun webClient(): DefaultWebClient {
        return DefaultWebClient(view?.findViewById(R.id.simple_loading_view))
    }

    /**
     * Inside apply, loadUrl and reload resolve to the WebView's own methods, not this fragment's,
     * so there is no recursion. A blank url means nothing has loaded yet, as right after creation,
     * so the target address is loaded; otherwise the current page is reloaded.
     */
    fun reload() {
        view?.findViewById<LollipopFixedWebView>(R.id.web_view)?.apply {
            if (url.isNullOrBlank()) {
                loadUrl(getString((arguments!!.getSerializable(WebViewTargetKey) as WebViewTarget).urlRes))
            } else {
                reload()
            }
        }
    }

    /**
     * A null or blank address falls back to reloading the current page and logs an error.
     */
    protected fun loadUrl(url: String?) {
        view?.findViewById<LollipopFixedWebView>(R.id.web_view)?.apply {
            if (url.isNullOrBlank()) {
                reload()
                Timber.e("Url is empty!")
            } else {
                loadUrl(url)
            }
        }
    }

    /**
     * Resolves the same address that reload loads on its first call.
     */
    protected fun getUrl(): String {
        return getString((arguments!!.getSerializable(WebViewTargetKey) as WebViewTarget).urlRes)
    }

    /**
     * Pauses and resumes the WebView's processing together with the fragment.
     */
    override fun onPause() {
        view?.findViewById<LollipopFixedWebView>(R.id.web_view)?.onPause()
        super.onPause()
    }

    override fun onResume() {
        view?.findViewById<LollipopFixedWebView>(R.id.web_view)?.onResume()
        super.onResume()
    }

    /**
     * Returns true when the WebView stepped back in its own history, so the caller should not
     * handle the back press any further.
     */
    fun onBackPressed(): Boolean {
        if (view?.findViewById<LollipopFixedWebView>(R.id.web_view)?.canGoBack() == true) {
            view!!.findViewById<LollipopFixedWebView>(R.id.web_view).goBack()
            return true
        } else {
            return false
        }
    }

    /**
     * Page flow: onPageStarted clears hasError and shows loading, a handled error shows the error
     * and sets hasError, and onPageFinished hides the loading view only while hasError is still
     * false. For example, a host lookup failure gives started, error, finished, and the error view
     * stays up for retry.
     */
    inner open class DefaultWebClient(protected val loadingView: SimpleLoadingView?) : WebViewClient() {

        private val hasError = AtomicBoolean(false)
        private val startUrl = AtomicReference<String>(null)

        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?,
                                               host: String?, realm: String?) {
            handler?.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            synchronized(hasError) {
                Timber.d("started: " + url)
                startUrl.set(url)
                hasError.set(false)
                super.onPageStarted(view, url, favicon)
                loadingView?.showLoading()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            synchronized(hasError) {
                Timber.d("finished: " + url)
                super.onPageFinished(view, url)
                if (!hasError.get()) {
                    loadingView?.hide()
                }
            }

        }

        /**
         * This older callback does not say which frame failed, so every error is passed on.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            synchronized(hasError) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                handleOnError(failingUrl, errorCode)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            synchronized(hasError) {
                super.onReceivedError(view, request, error)
                // A null error maps to code 0, which is not in the handled list and is ignored.
                // A failed sub-resource leaves the page shown.
                if (request?.isForMainFrame == true) handleOnError(request.url?.toString(), error?.errorCode ?: 0)
            }
        }

        /**
         * Only these four codes count as page failures. Any other code leaves the loading view as
         * it is and hasError false.
         */
        private fun handleOnError(requestUrl: String?, errorCode: Int) {
            Timber.d("error: " + requestUrl)
            val needToHandleError = listOf(
                    ERROR_CONNECT,
                    ERROR_TIMEOUT,
                    ERROR_HOST_LOOKUP,
                    ERROR_BAD_URL
            )
            if (needToHandleError.contains(errorCode)) {
                loadingView?.showError(R.string.error_while_loading_page)
                hasError.set(true)
            }
        }

    }

}
