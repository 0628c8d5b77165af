/*
 * Pairs a cached bitmap with its key; it stays valid while the bitmap is not recycled.
 */
package ru.zalrolio.android.guide.util.cache

import android.graphics.Bitmap

data class BitmapEntity(
        val bitmap: Bitmap,
        val name: String
) {
    fun isValid(): Boolean = !bitmap.isRecycled
}
