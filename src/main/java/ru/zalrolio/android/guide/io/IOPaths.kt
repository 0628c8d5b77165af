/*
 * Defines where offline panoramas live on disk. Downloaded zip archives sit under downloadedPanos
 * in the app's external files directory. Extracted content goes to offlinePanos in internal
 * storage, where a loaded.ok file marks a finished extraction. findZipFile resolves a downloaded
 * file name to an existing archive. startUnzipping schedules UnpackZipService with that name in
 * the job extras, and removeFiles clears both locations.
 */
package ru.zalrolio.android.guide.io

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import java.io.File
import java.util.Locale

const val externalDir = "downloadExternal"
const val downloadedPanosExternal = "downloadedPanos"
const val offlinePanosDir = "offlinePanos"
const val loaded_ok = "loaded.ok"

fun isExtractedZipExists(context: Context): Boolean {
    val extractLocationDir = File(context.filesDir, offlinePanosDir)
    val extractedMark = File(extractLocationDir, loaded_ok)
    return extractedMark.exists()
}

/**
 * Deleting the internal tree also removes loaded.ok, so isExtractedZipExists returns false
 * afterwards.
 */
fun removeFiles(context: Context) {
    val extractLocationDir = File(context.filesDir, offlinePanosDir)
    extractLocationDir.deleteRecursively()

    // getExternalFilesDir can return null when external storage is unavailable, and File(null,
    // child) then resolves to a relative path.
    val externalDir = context.getExternalFilesDir(externalDir)
    val downloadedPanosExternal = File(externalDir, downloadedPanosExternal)
    downloadedPanosExternal.deleteRecursively()
}

fun isNotExtractedZipExists(context: Context, fileName: String?): Boolean {
    val zipFile: File? = findZipFile(context, fileName)
    // This is false both when no name matches and when the name is rejected as blank or non-zip.
    return zipFile?.exists() ?: false
}

fun findZipFile(context: Context, fileName: String?): File? {
    if(fileName.isNullOrBlank()) return null
    // The extension check ignores case, so "PANO.ZIP" passes, but the name match below is
    // case-sensitive.
    if (!fileName.lowercase(Locale.getDefault()).endsWith(".zip")) return null

    val externalDir = context.getExternalFilesDir(externalDir)
    val downloadedPanosExternal = File(externalDir, downloadedPanosExternal)
    // listFiles returns null if the directory is missing or is not a directory.
    val downloadedPanos = downloadedPanosExternal.listFiles() ?: return null

    return downloadedPanos
        .firstOrNull { it.name == fileName}
}

fun startUnzipping(context: Context, fileName: String?) {
    val extras = PersistableBundle()
    extras.putString(UnpackZipService.FILE_NAME_KEY, fileName)

    val unpackZipService = ComponentName(context, UnpackZipService::class.java)
    // A fixed job ID means scheduling again replaces any job still pending under DEFAULT_JOB_ID.
    val builder = JobInfo.Builder(UnpackZipService.DEFAULT_JOB_ID, unpackZipService)
        .setRequiresCharging(false)
        .setExtras(extras)
        .setOverrideDeadline(0)

    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    jobScheduler.schedule(builder.build())
}
