/*
 * Gets a map file from copyMapFileIntoCache and then merges it into the Mapbox offline database on
 * the main thread. If the copy fails, the error is logged and the task ends. The merge result and
 * its errors are only logged, so the fragment is never told how the merge went.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import androidx.fragment.app.FragmentActivity
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.io.copyMapFileIntoCache
import timber.log.Timber

internal suspend fun startMapsDownloadingTask(fragment: SettingsFragment, activity: FragmentActivity) {
    val mapFile = try {
        copyMapFileIntoCache(activity)
    } catch (e: Exception) {
        Timber.e(e)
        return
    }
    withContext(Dispatchers.Main) {
        // Mapbox has to be initialised with the access token before OfflineManager is used below.
        Mapbox.getInstance(activity, fragment.getString(R.string.mapbox_access_token))
        try {
            OfflineManager.getInstance(fragment.activity!!).mergeOfflineRegions(
                mapFile.absolutePath,
                object : OfflineManager.MergeOfflineRegionsCallback {
                    override fun onError(error: String) {
                        Timber.e("Map merging error: $error")
                    }

                    override fun onMerge(offlineRegions: Array<out OfflineRegion>?) {
                        Timber.i("Map merged successfully")
                    }
                })
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
