/*
 * A RelativeLayout implementing BaseLoadingView that inflates a layout holding a loading panel and
 * an error panel and switches between them. Each show call first hides both panels through
 * hideAll, then reveals one and makes the whole view visible, while hide collapses everything. A
 * retry tap in the error panel goes to the listener given to setRetryListener and is ignored if
 * none was set.
 */
package ru.zalrolio.android.guide.view.widget.loading

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import ru.zalrolio.android.guide.R
import java.util.concurrent.atomic.AtomicReference

class SimpleLoadingView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BaseLoadingView {

    /**
     * Null until setRetryListener is called, so retry taps before then do nothing.
     */
    private var retryViewListenerRef: AtomicReference<LoadingViewListener>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_simple_loading_layout, this, true)

        findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loading_view_error_view).visibility = View.GONE

        findViewById<TextView>(R.id.loading_view_error_retry).setOnClickListener {
            retryViewListenerRef?.get()?.onRetry()
        }
        findViewById<TextView>(R.id.loading_view_error_message)
    }


    fun setRetryListener(viewListener: LoadingViewListener) {
        retryViewListenerRef = AtomicReference(viewListener)
    }

    private fun hideAll(){
        findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loading_view_error_view).visibility = View.GONE
    }

    override fun showLoading() {
        hideAll()
        findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        visibility = View.VISIBLE
    }

    override fun showError(text: String) {
        hideAll()
        findViewById<LinearLayout>(R.id.loading_view_error_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_view_error_message).text = text
        visibility = View.VISIBLE
    }

    /**
     * Resolves the string resource and delegates, so both overloads share one display path.
     */
    override fun showError(text: Int) {
        showError(context.getString(text))
    }

    override fun hide() {
        hideAll()
        visibility = View.GONE
    }
}
