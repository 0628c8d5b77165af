/*
 * Caches one main-screen background bitmap in a subfolder of the app's internal files directory,
 * named from the URL it came from. Callers check for it or read it back by URL, and saving keeps
 * or writes the file for the given URL while passing every other file in that folder to a
 * GlobalScope coroutine for deletion, so older backgrounds are removed.
 */
package ru.zalrolio.android.guide.util.files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.guide.util.md5
import timber.log.Timber

object AppFilesManager {

    private const val mainBgDir = "mainBgDir"

    fun isMainBackgroundPresent(context: Context, url: String): Boolean =
        File(File(context.filesDir, mainBgDir), md5FileName(url)).exists()

    fun readMainBackground(context: Context, url: String): Bitmap? {
        val image = File(File(context.filesDir, mainBgDir), md5FileName(url))
        if (!image.exists()) {
            return null
        }
        // decodeFile returns null if the file exists but cannot be decoded, so callers must handle
        // null in both cases.
        return BitmapFactory.decodeFile(image.absolutePath)
    }

    fun saveMainBackground(context: Context, url: String, bitmap: Bitmap) {
        val bgDir = File(context.filesDir, mainBgDir)

        // The folder is created on first save, and a failed mkdirs throws instead of writing into
        // a missing directory.
        if (!bgDir.exists() && !bgDir.mkdirs()) {
            throw RuntimeException("Error while saving the background")
        }

        val obsoleteFiles: ArrayList<File> = ArrayList()
        val fileName = md5FileName(url)
        var needSave = true

        // Matching is by exact file name, so a background already cached for this URL is neither
        // rewritten nor deleted.
        bgDir.listFiles()!!.forEach {
            if (fileName == it.name) {
                needSave = false
            } else {
                obsoleteFiles.add(it)
            }
        }

        // Each deletion is awaited in turn inside this coroutine, but the save below does not wait
        // for them, and the target file is never in the list.
        GlobalScope.handled {
            obsoleteFiles.forEach {
                deleteFileAsync(it).await()
            }
        }

        if (needSave) {
            writeBitmapToFile(File(bgDir, fileName), bitmap)
        }
    }

    /**
     * Returns the result of compress at JPEG quality 90, or false after logging any exception; a
     * failure on close is only logged.
     */
    private fun writeBitmapToFile(file: File, bitmap: Bitmap): Boolean {
        var stream: FileOutputStream? = null
        return try {
            stream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        } catch (error: Exception) {
            Timber.e(error)
            false
        } finally {
            try {
                stream?.close()
            } catch (error: Exception) {
                Timber.e(error)
            }
        }
    }

    internal fun deleteFileAsync(file: File): Deferred<Boolean> = GlobalScope.async { file.delete() }

    /**
     * If md5() throws, the URL string itself becomes the file name.
     */
    private fun md5FileName(fileName: String): String {
        var ret = fileName
        try {
            ret = ret.md5()
        } catch (ignored: Exception) {
        }
        return ret
    }

    fun defaultProviderAuthority(): String = "ru.valaam.android.guide.provider"

}
