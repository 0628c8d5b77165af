// Stand-in for the Glide image loader (com.bumptech.glide), which is not served here. Only the
// chain the app calls: Glide.with(view).load(url).circleCrop().into(imageView). The URL is fetched
// off the main thread (HttpURLConnection) and decoded; the bitmap, cropped to a circle when asked,
// is set on the main thread unless a later request was made for the same view. A failed load
// leaves the view as it is.
package com.bumptech.glide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors
import timber.log.Timber

object Glide {
    internal val loader = Executors.newFixedThreadPool(4) { Thread(it, "image-loader").apply { isDaemon = true } }
    internal val main = Handler(Looper.getMainLooper())
    /** The last URL asked for each view; read and written on the main thread only. */
    internal val requested = WeakHashMap<ImageView, String>()

    @JvmStatic
    fun with(view: View) = RequestManager()
}

class RequestManager internal constructor() {
    fun load(url: String?) = RequestBuilder(url)
}

class RequestBuilder internal constructor(private val url: String?) {
    private var circle = false

    fun circleCrop() = apply { circle = true }

    fun into(view: ImageView) {
        val url = url ?: return
        Glide.requested[view] = url
        Glide.loader.execute {
            try {
                // An HTTP error status throws here, as does a body that is not an image below.
                val decoded = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                        ?: throw IllegalStateException("Not an image: $url")
                val bitmap = if (circle) circleCrop(decoded) else decoded
                Glide.main.post {
                    if (Glide.requested[view] == url) {
                        Glide.requested.remove(view)
                        view.setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
                Timber.w(e, "Image load failed: %s", url)
            }
        }
    }

    /** The centred square of the image, masked to the circle it holds. */
    private fun circleCrop(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply {
            setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
        })
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        return result
    }
}
