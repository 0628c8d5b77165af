/*
 * Offline panoramas and maps screen. Once the view exists, setup is posted to the activity's
 * main-thread handler; it wires the four buttons and then calls refreshView. refreshView derives
 * one state from the unzip service, the files on disk, the saved archive name and DownloadManager,
 * and enables only the buttons that state allows. Button work is handed to GlobalScope.handled
 * with the IO dispatcher.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import android.app.DownloadManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.MediaArchivesData
import ru.zalrolio.android.guide.io.UnpackZipService
import ru.zalrolio.android.guide.io.isExtractedZipExists
import ru.zalrolio.android.guide.io.isNotExtractedZipExists
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.guide.util.prefs.PreferencesHolder
import ru.zalrolio.android.guide.view.fragment.BaseFragment

/**
 * Offline panoramas and maps: shows what is on the device and offers what that state allows.
 */
class SettingsFragment : BaseFragment() {

    val preferencesHolder: PreferencesHolder by lazy(PreferencesHolderInjector(this, null, null))
    private val mediaArchivesData: MediaArchivesData by lazy(MediaArchivesDataInjector(this, null, null))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // handler is null while the fragment is detached, and then setup is skipped; initView
        // itself returns early if the view is gone by the time it runs.
        handler?.post(InitViewRunnable(this))
    }

    internal fun initView() {
        val view = view ?: return
        view.findViewById<Button>(R.id.settings_download).setOnClickListener {
            // The newest archive is the one downloaded.
            val contentUrl = mediaArchivesData.value?.maxWithOrNull(CreatedAtComparator())?.contentUrl
            // contentUrl is null when the archive list is not loaded or is empty, and then the tap
            // does nothing.
            if (contentUrl != null) GlobalScope.handled(Dispatchers.IO) { startDownloadingTask(this@SettingsFragment, contentUrl) }
        }
        view.findViewById<Button>(R.id.settings_unzip).setOnClickListener {
            GlobalScope.handled(Dispatchers.IO) { startUnzippingTask(this@SettingsFragment) }
        }
        view.findViewById<Button>(R.id.settings_remove).setOnClickListener {
            GlobalScope.handled(Dispatchers.IO) { startRemovingTask(this@SettingsFragment) }
        }
        view.findViewById<Button>(R.id.settings_load_maps).setOnClickListener(StartMapsDownloadingClickListener(this))
        refreshView()
    }

    fun refreshView() {
        val view = view ?: return
        val context = view.context
        val zipName = preferencesHolder.downloadedZipPreferences.get(context)
        // Branches are tried in order and the first match wins. For example, with the saved
        // archive on disk, not extracted, and the service not running, the state is downloaded
        // even if DownloadManager still lists a pending download.
        val state = when {
            UnpackZipService.isJobServiceRunned(context) -> R.string.settings_state_unpacking
            isExtractedZipExists(context) -> R.string.settings_state_extracted
            isNotExtractedZipExists(context, zipName) -> R.string.settings_state_downloaded
            isDownloading(context) -> R.string.settings_state_downloading
            else -> R.string.settings_state_none
        }
        view.findViewById<TextView>(R.id.settings_status).setText(state)
        // Download is enabled only with nothing on the device, unzip only for a downloaded
        // archive, and remove for a downloaded or extracted one; while unpacking or downloading,
        // all three are disabled.
        view.findViewById<Button>(R.id.settings_download).isEnabled = state == R.string.settings_state_none
        view.findViewById<Button>(R.id.settings_unzip).isEnabled = state == R.string.settings_state_downloaded
        view.findViewById<Button>(R.id.settings_remove).isEnabled =
            state == R.string.settings_state_downloaded || state == R.string.settings_state_extracted
    }

    private fun isDownloading(context: Context): Boolean {
        // With no saved download id, -1 stands for none and the DownloadManager query is skipped.
        val id = preferencesHolder.downloadedZipPreferences.getLastDownloadId(context) ?: -1
        if (id == -1L) return false
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
            .setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
        // moveToFirst is true only if the filtered query returned a row; use closes the cursor,
        // and a null cursor counts as not downloading.
        return manager.query(query)?.use { it.moveToFirst() } ?: false
    }

    internal fun startMapsDownloading() {
        // The activity is captured before the coroutine starts, so the task gets it even if the
        // fragment detaches meanwhile; when the fragment is already detached, nothing starts.
        val activity = activity ?: return
        GlobalScope.handled(Dispatchers.IO) { startMapsDownloadingTask(this@SettingsFragment, activity) }
    }

    // Called from the downloading task's thread.
    internal fun onNotEnoughSpace() {
        // The message is posted to the main-thread handler so the toast is shown on the main
        // thread; with the fragment detached the handler is null and nothing is shown.
        handler?.post { toast(R.string.settings_not_enough_space) }
    }

    internal fun onDownloadStarted() = refreshView()

    internal fun onDownloadingError() = toast(R.string.error)

    private fun toast(message: Int) {
        // context is null when the fragment is detached, and then no toast is shown.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    companion object {
        fun instantiate() = SettingsFragment()
    }
}
