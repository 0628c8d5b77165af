/*
 * Looks up the downloaded archive by the name saved in preferences and starts unzipping it. If no
 * file is found or it does not exist, the fragment refreshes its view on the main thread instead.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalrolio.android.guide.io.findZipFile
import ru.zalrolio.android.guide.io.startUnzipping

internal suspend fun startUnzippingTask(fragment: SettingsFragment) {
    val zipFile = findZipFile(
        fragment.context!!,
        fragment.preferencesHolder.downloadedZipPreferences.get(fragment.context!!)
    )
    if (zipFile == null || !zipFile.exists()) {
        withContext(Dispatchers.Main) {
            fragment.refreshView()
        }
    } else {
        startUnzipping(fragment.context!!, zipFile.name)
    }
}
