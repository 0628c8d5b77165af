/*
 * Passes a click on whichever view it is attached to straight on to the fragment's map download
 * start.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import android.view.View

internal class StartMapsDownloadingClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.startMapsDownloading()
    }
}
