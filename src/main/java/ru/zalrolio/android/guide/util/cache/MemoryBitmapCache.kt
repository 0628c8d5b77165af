/*
 * LRU cache of bitmap entries, sized from the device's per-app memory class and charging each
 * entry its bitmap's byte count.
 */
package ru.zalrolio.android.guide.util.cache

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.util.LruCache
import androidx.core.content.ContextCompat
import androidx.core.graphics.BitmapCompat

class MemoryBitmapCache(context: Context) : LruCache<String, BitmapEntity>(cacheSize(context)) {

    companion object {

        // An eighth of the app's memory class, in bytes
        private fun cacheSize(context: Context): Int {
            val activityManager = ContextCompat.getSystemService(context, ActivityManager::class.java)!!
            // Apps flagged with largeHeap get the larger memory class.
            val memoryClass = if (0 != context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP)
                activityManager.largeMemoryClass
            else activityManager.memoryClass

            val bytesInMegabyte = 1024 * 1024L

            // For example, a memory class of 256 gives 268435456 / 8 = 33554432 bytes; the Long
            // math avoids Int overflow before the division.
            return (memoryClass * bytesInMegabyte / 8).toInt()
        }
    }

    override fun sizeOf(key: String, value: BitmapEntity): Int {
        // Recycled entries fall back to LruCache's default size, which counts each entry as 1.
        return if (value.isValid())
            value.bitmap.byteCount
        else super.sizeOf(key, value)
    }

    internal fun cache(key: String, bitmap: Bitmap) {
        // A bitmap larger than the whole cache is not stored, and any older entry under that key
        // is removed.
        if (BitmapCompat.getAllocationByteCount(bitmap) > maxSize()) {
            remove(key)
        } else {
            put(key, BitmapEntity(bitmap, key))
        }
    }
}
