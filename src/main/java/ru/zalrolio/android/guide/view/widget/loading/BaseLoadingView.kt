package ru.zalrolio.android.guide.view.widget.loading

import androidx.annotation.StringRes

/**
 * Loading view allows application developers to display loading and error message before loading and data providing.
 */
interface BaseLoadingView {

    /**
     * Shows loading progress
     */
    fun showLoading()

    /**
     * Shows an error message
     * @param text an error message
     */
    fun showError(text: String)

    /**
     * Shows an error message
     * @param text an error message resource id
     */
    fun showError(@StringRes text: Int)

    /**
     * Hides the view
     */
    fun hide()
}
