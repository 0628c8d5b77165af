/*
 * Copies the bundled map database from assets into a new UUID-named file in the cache directory,
 * so each call produces a separate copy.
 */
package ru.zalrolio.android.guide.io

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

fun copyMapFileIntoCache(context: Context): File {
    val mapFile = File(context.cacheDir, UUID.randomUUID().toString() + ".db")
    mapFile.createNewFile()
    context.assets.open("vtour/valaam_map_v1.db").use { input ->
        FileOutputStream(mapFile).use { output ->
            val byteArray = ByteArray(1024)
            var size: Int
            while (true) {
                size = input.read(byteArray)
                // read returns -1 at end of stream, and this check also stops on a zero-byte read.
                if (size <= 0) {
                    break
                }
                output.write(byteArray, 0, size)
            }
        }
    }
    return mapFile
}
