/*
 * Starts the tour archive download through the system DownloadManager, after clearing earlier
 * downloads from the cache and checking free storage. The archive name comes from the URL's last
 * path segment and is saved in preferences before the request is built. The download id is saved
 * after the request is queued, so later steps can find both the file and the download. Success or
 * failure is reported to the fragment on the main thread; a lack of space is reported through
 * onNotEnoughSpace.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.io.downloadedPanosExternal
import ru.zalrolio.android.guide.io.externalDir

internal suspend fun startDownloadingTask(fragment: SettingsFragment, contentUrl: String) {
    if (fragment.context == null) return
    val externalCacheDir = fragment.context!!.externalCacheDir
    // Removes the earlier downloads folder under the external cache directory, together with
    // everything in it.
    File(externalCacheDir, downloadedPanosExternal).deleteRecursively()
    val externalStorageDirectory = Environment.getExternalStorageDirectory()
        val stats = StatFs(externalStorageDirectory.path)
        val bytesAvailable = stats.blockSizeLong * stats.availableBlocksLong
        // For example, 4096-byte blocks times 262,144 free blocks gives 1,073,741,824 bytes, which
        // is exactly 1024 MB, so the check passes.
        val mbAvailable = bytesAvailable / (1024 * 1024)
        // The tour archive needs at least 1 GB of storage
        if (mbAvailable < 1024) {
            fragment.onNotEnoughSpace()
            return
        }
        try {
            // For a URL ending in /tours/city.zip the name is city.zip; if the path is empty,
            // last() throws and the catch below reports a download error.
            val zipFileName = Uri
                .parse(contentUrl)
                .pathSegments
                .last()
            fragment.preferencesHolder.downloadedZipPreferences.set(fragment.context!!, zipFileName)
            val request =
                DownloadManager.Request(Uri.parse(contentUrl))
            request.addRequestHeader("User-Agent", System.getProperty("http.agent"))
                .setDestinationInExternalFilesDir(
                    fragment.context,
                    externalDir,
                    "$downloadedPanosExternal/$zipFileName"
                )
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
                )
                .setVisibleInDownloadsUi(false)
                .setTitle(fragment.getString(R.string.downloading_tour))
            val manager = fragment.context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            val downloadId = manager!!.enqueue(request)
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.preferencesHolder.downloadedZipPreferences.setLastDownloadId(fragment.context!!, downloadId)
            withContext(Dispatchers.Main) {
                fragment.onDownloadStarted()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                fragment.onDownloadingError()
            }
        }
}
