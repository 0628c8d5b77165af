package ru.zalrolio.android.guide.view.fragment.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalrolio.android.guide.io.removeFiles
import ru.zalrolio.android.guide.webserver.WebServer
import timber.log.Timber

internal suspend fun startRemovingTask(fragment: SettingsFragment) {
    try {
        // Removal errors are only logged; the view is refreshed regardless.
        removeFiles(fragment.context!!)
        // Without its files the local server serves nothing: panoramas go back to the API.
        WebServer.stopServer()
    } catch (e: Exception) {
        Timber.e(e)
    }
    withContext(Dispatchers.Main) {
        fragment.refreshView()
    }
}
