/*
 * Listens for DownloadManager completion broadcasts, looks the download up by its ID, and when it
 * finished successfully with a local file, passes that file's last path segment to startUnzipping
 * to schedule extraction.
 */
package ru.zalrolio.android.guide.io

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class DownloadPanoCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            val query = DownloadManager.Query()
            // A missing ID extra falls back to 0, which the query then filters on.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            query.setFilterById(downloadId)
            // The status constants are bit flags, so OR-ing them asks for rows in any of the three
            // states.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_FAILED or DownloadManager.STATUS_SUCCESSFUL)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = manager.query(query)
            if (cursor.moveToFirst()) {
                if (cursor.count > 0) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val fileUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                    // Only a finished download with a known local file gets unpacked
                    if(status == DownloadManager.STATUS_SUCCESSFUL && !fileUrl.isNullOrBlank()) {
                        val uri = Uri.parse(fileUrl)
                        // Only the bare file name is passed on; findZipFile later matches it
                        // against files in the downloadedPanos directory.
                        val fileName = uri.pathSegments.last()
                        startUnzipping(context, fileName)
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close()
        }
    }
}
