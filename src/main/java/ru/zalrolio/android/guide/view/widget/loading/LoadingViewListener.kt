/*
 * Callback a loading view invokes when the user taps retry.
 */
package ru.zalrolio.android.guide.view.widget.loading

interface LoadingViewListener {
    fun onRetry()
}
