/*
 * Two-level bitmap cache: an in-memory LRU keyed by name, optionally backed by disk storage
 * through AppFilesManager. Reads check memory first and fall back to disk only when allowed, and
 * writes go to memory and, by default, to disk. Blurred backgrounds use a suffixed key and stay in
 * memory only.
 */
package ru.zalrolio.android.guide.util.cache

import android.content.Context
import android.graphics.Bitmap
import ru.zalrolio.android.guide.util.files.AppFilesManager

class BitmapCache(context: Context) {

    private val inMemoryCache = MemoryBitmapCache(context)

    fun put(context: Context, name: String, bitmap: Bitmap, useDiskCache: Boolean = true) {
        // Recycled bitmaps are rejected because they can no longer be drawn.
        if (bitmap.isRecycled) return
        inMemoryCache.put(name, BitmapEntity(bitmap, name))
        if (!useDiskCache) return
        AppFilesManager.saveMainBackground(context, name, bitmap)
    }

    fun get(context: Context, name: String, useDiskCache: Boolean = true): Bitmap? {

        val entity = inMemoryCache.get(name)

        // A recycled bitmap in memory counts as a miss; a disk hit is returned without being put
        // back into memory.
        return if (entity != null && entity.isValid()) {
            entity.bitmap
        } else {
            if (!useDiskCache) return null
            AppFilesManager.readMainBackground(context, name)
        }
    }

    fun putMainBackground(context: Context, url: String?, bitmap: Bitmap?) {
        if (url == null || bitmap == null || bitmap.isRecycled) return
        put(context, url, bitmap)
    }

    fun getMainBackground(context: Context, url: String?): Bitmap? {
        if (url == null) return null
        return get(context, url)
    }

    fun getBluredMainBackground(context: Context, url: String?): Bitmap? {
        if (url == null) return null
        // Memory only, so a blurred copy is lost once evicted and must be recreated by the caller.
        return get(context, "${url}____blured___", false)
    }

    fun putBluredMainBackground(context: Context, url: String?, bitmap: Bitmap?) {
        if (url == null || bitmap == null || bitmap.isRecycled) return
        put(context, "${url}____blured___", bitmap, false)
    }
}
