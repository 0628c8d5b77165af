// Stand-in for com.mapbox.mapboxsdk.offline.OfflineManager of the Mapbox Maps SDK (native, can't
// run on the JVM). mergeOfflineRegions reads the regions table (id, name) of the given SQLite file
// off the main thread, adds them to the regions it keeps, and answers on the main thread.
package com.mapbox.mapboxsdk.offline

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper

class OfflineManager private constructor() {

    interface MergeOfflineRegionsCallback {
        fun onMerge(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    /** The merged regions; changed on the main thread only. */
    val regions = ArrayList<OfflineRegion>()

    fun mergeOfflineRegions(path: String, callback: MergeOfflineRegionsCallback) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val merged = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT id, name FROM regions", null).use { cursor ->
                        Array(cursor.count) {
                            cursor.moveToPosition(it)
                            OfflineRegion(cursor.getLong(0), cursor.getString(1))
                        }
                    }
                }
                main.post {
                    regions.addAll(merged)
                    callback.onMerge(merged)
                }
            } catch (e: Exception) {
                main.post { callback.onError(e.message ?: e.toString()) }
            }
        }.start()
    }

    companion object {
        private val instance = OfflineManager()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
