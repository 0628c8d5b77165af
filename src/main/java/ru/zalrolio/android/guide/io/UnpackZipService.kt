/*
 * Extracts a named zip archive from the app's external downloads folder into a private staging
 * directory, then moves that directory into place as the offline content directory. The scheduler
 * calls onStartJob, which posts an ongoing notification, broadcasts STARTED and runs unzip in a
 * background coroutine. unzip checks the file name, empties and fills the staging directory, and
 * rejects any entry whose path resolves outside it. On failure it deletes the staging directory.
 * Each path through unzip ends in onError or onSuccess, which replace the notification, broadcast
 * a status and call jobFinished on the main thread.
 */
package ru.zalrolio.android.guide.io

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.util.ACTION_UNZIP
import ru.zalrolio.android.guide.util.coroutines.handled
import timber.log.Timber

class UnpackZipService : JobService() {

    /**
     * Returning true tells the scheduler that work goes on after this method returns, so the job
     * ends only when onError or onSuccess calls jobFinished.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        showStartupNotification()
        sendBroadcast(Intent().also {
            it.action = ACTION_UNZIP
            it.putExtra("STATUS", ExtractingStatus.STARTED)
        })

        // The file work runs on the IO dispatcher, so this callback returns at once on the main
        // thread.
        GlobalScope.handled(Dispatchers.IO) {
            unzip(params!!)
        }
        return true
    }

    /**
     * Returning false asks the scheduler not to reschedule. Any exception from sending the
     * FINISHED broadcast is swallowed, so it cannot escape this callback.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Timber.i("UnpackZipService job finished")
        try {
            sendBroadcast(Intent().also {
                it.action = ACTION_UNZIP
                it.putExtra("STATUS", ExtractingStatus.FINISHED)
            })
        }catch (ignored: Exception) {}
        return false
    }

    /**
     * Each exit from this method goes through onError or onSuccess, so the job is always finished
     * and one status is always broadcast.
     */
    private suspend fun unzip(params: JobParameters) {
        val fileName = params.extras.getString(FILE_NAME_KEY)
        // The extension check ignores case, so "Tour.ZIP" passes. A null or blank name is reported
        // as ERROR_WHILE_EXTRACTING, not as ZIP_FILE_NOT_FOUND.
        if (fileName.isNullOrBlank() || !fileName.lowercase(Locale.getDefault()).endsWith(".zip")) {
            onError(params, ExtractingStatus.ERROR_WHILE_EXTRACTING)
            return
        }

        val downloadsDir = getExternalFilesDir(externalDir)
        // The archive must match the name exactly. If the folder is missing or can't be listed,
        // listFiles returns null, and that is reported as ZIP_FILE_NOT_FOUND.
        val zipFile = File(downloadsDir, downloadedPanosExternal).listFiles()?.find { it.name == fileName }

        if (zipFile == null) {
            onError(params, ExtractingStatus.ZIP_FILE_NOT_FOUND)
            return
        } else {
            // This staging directory is emptied before extraction, so files left by an earlier run
            // never mix with the new content.
            var unzipDir = File(filesDir, "unzip")
            if (!unzipDir.exists() && !unzipDir.mkdirs()) {
                onError(params, ExtractingStatus.UNABLE_TO_CREATE_DIRS)
                return
            }
            unzipDir.listFiles()?.forEach {
                it.deleteRecursively()
            }

            var errorStatus: ExtractingStatus? = null

            // Canonical paths resolve ".." segments and links, so comparing them shows where an
            // entry would really be written.
            val unzipRootPath = unzipDir.canonicalPath

            try {
                ZipInputStream(FileInputStream(zipFile)).use { zipInputStream ->
                    var entry = zipInputStream.nextEntry
                    // A file without a single entry, such as a web page saved under the archive's
                    // name, is not taken for an empty archive.
                    if (entry == null) errorStatus = ExtractingStatus.ERROR_WHILE_EXTRACTING
                    while (entry != null) {
                        val entryFile = File(unzipDir, entry.name)
                        val entryPath = entryFile.canonicalPath
                        // Example: with the root at .../unzip, the entry "../x" resolves to .../x
                        // and fails both tests, which stops extraction. Adding the separator keeps
                        // a sibling such as .../unzip2/x from passing a bare prefix test.
                        if (entryPath != unzipRootPath && !entryPath.startsWith(unzipRootPath + File.separator)) {
                            errorStatus = ExtractingStatus.ERROR_WHILE_EXTRACTING
                            Timber.e("Zip entry is outside of target dir: %s", entry.name)
                            break
                        }
                        if (entry.isDirectory) {  // if the entry is a directory, make the directory
                            if (!entryFile.exists()) {
                                entryFile.mkdirs()
                            }
                        } else {  // if the entry is a file, write it to disk
                            // isError carries a copy failure out of the use block, so the loop
                            // breaks only after the output stream has been closed.
                            var isError = false
                            if (!entryFile.exists()) {
                                val parent = entryFile.parentFile
                                if (!parent.exists()) {
                                    parent.mkdirs()
                                }

                                try {
                                    entryFile.createNewFile()
                                } catch (e: Exception) {
                                    errorStatus = ExtractingStatus.ERROR_WHILE_EXTRACTING
                                    Timber.e(e)
                                    break
                                }
                            }

                            FileOutputStream(entryFile).use { fileOutputStream ->
                                try {
                                    // read on a ZipInputStream returns only the current entry's
                                    // bytes and -1 at its end, so this loop copies exactly one
                                    // entry in chunks of 1024 bytes.
                                    val data = ByteArray(1024)
                                    var bytesRead = 0
                                    do {
                                        bytesRead = zipInputStream.read(data)
                                        if (bytesRead > 0) {
                                            fileOutputStream.write(data, 0, bytesRead)
                                        }
                                    } while (bytesRead > 0)
                                } catch (e: Exception) {
                                    errorStatus = ExtractingStatus.ERROR_WHILE_EXTRACTING
                                    Timber.e(e)
                                    isError = true
                                }
                            }
                            if (isError) {
                                break
                            }
                        }
                        entry = zipInputStream.nextEntry
                    }
                }
            } catch (e: Exception) {
                // A damaged archive or an entry's file that can't be opened fails here.
                errorStatus = ExtractingStatus.ERROR_WHILE_EXTRACTING
                Timber.e(e)
            }

            // A failure leaves a partly filled tree, so the whole staging directory is removed
            // before the error is reported. errorStatus needs !! because the lambda above assigns
            // this local var, so the compiler cannot smart-cast it.
            if (errorStatus != null) {
                try {
                    unzipDir.deleteRecursively()
                } catch (e: Exception) {
                    Timber.e(e)
                }
                onError(params, errorStatus!!)
                return
            }

            // The previous offline content is removed first, so the rename below moves into a path
            // that no longer exists.
            val moveTo = File(filesDir, offlinePanosDir)
            if (moveTo.exists()) {
                try {
                    moveTo.deleteRecursively()
                } catch (e: Exception) {
                    Timber.e(e)
                    onError(params, ExtractingStatus.ERROR_WHILE_COPY)
                    return
                }
            }

            try {
                // renameTo reports failure by returning false rather than by throwing, so its
                // result is checked below by looking at both directories.
                unzipDir.renameTo(moveTo)
            } catch (e: Exception) {
                Timber.e(e)
                onError(params, ExtractingStatus.ERROR_WHILE_COPY)
                return
            }

            // Success means the target exists and the staging directory is gone. The marker file
            // and the archive deletion come after that check; if either fails, the error is only
            // logged and the run still counts as a success.
            if (!moveTo.exists() || unzipDir.exists()) {
                onError(params, ExtractingStatus.ERROR_WHILE_COPY)
            } else {
                try {
                    val loadingOk = File(moveTo, loaded_ok)
                    loadingOk.createNewFile()
                    zipFile.deleteRecursively()
                } catch (e: Exception) {
                    Timber.e(e)
                }
                onSuccess(params)
            }
        }
    }

    /**
     * Runs on the main thread. It replaces the ongoing notification with an error notification
     * under the same tag and id, broadcasts the given status, and finishes the job without
     * rescheduling.
     */
    suspend fun onError(params: JobParameters?, status: ExtractingStatus) {
        withContext(Dispatchers.Main) {
            hideNotification(NOTIFICATION_TAG, NOTIFICATION_ID)

            val notification = NotificationCompat.Builder(this@UnpackZipService, getString(R.string.default_silent_channel_id))
                .setContentTitle(getString(R.string.notification_message_unzipping_error))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification)

            sendBroadcast(Intent().also {
                it.action = ACTION_UNZIP
                it.putExtra("STATUS", status)
            })
            jobFinished(params, false)
        }
    }

    /**
     * Mirrors onError but broadcasts SUCCESS. It is reached only after the content directory has
     * been moved into place.
     */
    suspend fun onSuccess(params: JobParameters?) {
        withContext(Dispatchers.Main) {
            hideNotification(NOTIFICATION_TAG, NOTIFICATION_ID)

            val notification = NotificationCompat.Builder(this@UnpackZipService, getString(R.string.default_silent_channel_id))
                .setContentTitle(getString(R.string.notification_message_unzipping_success))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification)

            sendBroadcast(Intent().also {
                it.action = ACTION_UNZIP
                it.putExtra("STATUS", ExtractingStatus.SUCCESS)
            })
            jobFinished(params, false)
        }
    }


    /**
     * setOngoing keeps the user from dismissing this notification during extraction. It uses the
     * same tag and id as the result notifications, and hideNotification cancels it before the
     * result is posted.
     */
    private fun showStartupNotification() {
        val notification = NotificationCompat.Builder(this, getString(R.string.default_silent_channel_id))
            .setContentTitle(getString(R.string.notification_message_unzipping))
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification)
    }

    private fun hideNotification(tag: String, id: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(tag, id)
    }

    companion object {
        /**
         * This is the id that isJobServiceRunned looks for among the scheduler's jobs.
         */
        const val DEFAULT_JOB_ID = 1917
        const val FILE_NAME_KEY = "ZipFileName"
        private const val NOTIFICATION_ID = 100
        private const val NOTIFICATION_TAG = "UNZIPPING"

        /**
         * Lists every job this app has with the scheduler and returns true as soon as one has
         * DEFAULT_JOB_ID. Jobs with other ids are ignored.
         */
        fun isJobServiceRunned(context: Context) : Boolean {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            for (jobInfo in scheduler.allPendingJobs) {
                if (jobInfo.id == DEFAULT_JOB_ID) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Sent as the "STATUS" extra of ACTION_UNZIP broadcasts; putExtra accepts it because enum
     * classes are Serializable. STARTED and FINISHED come from the job callbacks. SUCCESS and the
     * four error values come from unzip.
     */
    enum class ExtractingStatus {
        STARTED, SUCCESS,
        ZIP_FILE_NOT_FOUND, UNABLE_TO_CREATE_DIRS, ERROR_WHILE_EXTRACTING, ERROR_WHILE_COPY,
        FINISHED
    }
}
