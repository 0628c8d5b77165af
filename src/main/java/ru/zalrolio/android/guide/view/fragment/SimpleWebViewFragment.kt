/*
 * Shows a web page in the base web-view fragment and passes each navigation to the shared
 * handleUrl extension on the context. Both shouldOverrideUrlLoading overloads go there, and its
 * result decides whether the WebView loads the URL itself.
 */
package ru.zalrolio.android.guide.view.fragment

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.util.webView.handleUrl

class SimpleWebViewFragment: BaseSimpleWebViewFragment() {

    override fun webClient(): DefaultWebClient {
        return SimpleWebClient()
    }

    inner class SimpleWebClient : DefaultWebClient(view?.findViewById(R.id.simple_loading_view)) {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return context.handleUrl(request?.url?.toString())
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return context.handleUrl(url)
        }
    }

    companion object {

        /**
         * The declared return type is the base class, so callers see only
         * BaseSimpleWebViewFragment.
         */
        fun instantiate(args: Bundle): BaseSimpleWebViewFragment {
            return SimpleWebViewFragment().apply {
                arguments = args
            }
        }
    }
}
