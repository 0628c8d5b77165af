/*
 * Runs the fragment's view setup later, but does nothing once the fragment's state is saved.
 */
package ru.zalrolio.android.guide.view.fragment.settings

internal class InitViewRunnable(private val fragment: SettingsFragment) : Runnable {

    override fun run() {
        if (!fragment.isStateSaved) {
            fragment.initView()
        }
    }
}
