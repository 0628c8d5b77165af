/*
 * Keeps the name of a downloaded zip file and a download id in the "downloaded_zip" preferences
 * file. Passing null to either setter removes that key.
 */
package ru.zalrolio.android.guide.util.prefs

import android.content.Context

class DownloadedZipPreferences : BasePreferences() {
    override val prefName = "downloaded_zip"

    /**
     * These are keys inside the one file, and the file name and the id are stored as independent
     * entries.
     */
    private val filenameKey = "filename"
    private val lastDownloadIdKey = "lastDownloadId"

    fun get(context: Context): String? {
        return getPreferences(context).getString(filenameKey, null)
    }

    fun set(context: Context, fileName: String?) {
        editPreferences(context) {
            if (fileName == null) {
                it.remove(filenameKey)
            } else {
                it.putString(filenameKey, fileName)
            }
        }
    }

    fun getLastDownloadId(context: Context): Long? {
        // When no id is stored, this returns the default -1, not null.
        return getPreferences(context).getLong(lastDownloadIdKey, -1)
    }

    fun setLastDownloadId(context: Context, id: Long?) {
        editPreferences(context) {
            if (id == null) {
                it.remove(lastDownloadIdKey)
            } else {
                it.putLong(lastDownloadIdKey, id)
            }
        }
    }
}
