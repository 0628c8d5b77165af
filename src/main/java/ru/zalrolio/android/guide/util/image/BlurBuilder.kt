/*
 * Makes a blurred copy of a bitmap using RenderScript's intrinsic blur, leaving the input bitmap
 * unchanged.
 */
package ru.zalrolio.android.guide.util.image

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object BlurBuilder {
    private const val radius = 12f // radius from 1 to 25

    fun blur(context: Context, originalBitmap: Bitmap): Bitmap {
        // The mutable copy, in the same config, is the output target that receives the blurred
        // pixels.
        val bitmapWithBlur = originalBitmap.copy(originalBitmap.config, true)

        val rs = RenderScript.create(context)
        // U8_4 means four bytes per pixel, which suits ARGB_8888 bitmaps.
        val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

        val tmpIn = Allocation.createFromBitmap(rs, originalBitmap)
        val tmpOut = Allocation.createFromBitmap(rs, bitmapWithBlur)

        theIntrinsic.setRadius(radius)
        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)
        tmpOut.copyTo(bitmapWithBlur)

        // A new RenderScript context is made for every call and all its native objects are
        // released before returning.
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        rs.destroy()

        return bitmapWithBlur
    }
}
