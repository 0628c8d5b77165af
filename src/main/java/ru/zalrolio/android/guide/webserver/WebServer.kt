/*
 * Serves an offline virtual tour over local HTTP on port 8084, using one shared instance held by
 * the companion object. Callers run startIfNeeded with a Context first, which stores a weak
 * reference to it and starts the listener. Until then, or after that Context is collected, every
 * request gets a 500. The root path and the tour page stream the bundled asset. All other paths
 * are looked up under the app's offlinePanos directory, with a MIME type chosen from the file
 * extension.
 */
package ru.zalrolio.android.guide.webserver

import android.content.Context

import fi.iki.elonen.NanoHTTPD

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference

import ru.zalrolio.android.guide.io.isExtractedZipExists

import timber.log.Timber

class WebServer : NanoHTTPD(8084) {

    private var indexPage: String? = null
    private var contextRef: WeakReference<Context>? = null

    private fun init(context: Context) {
        server.contextRef = WeakReference(context)
        server.readIndex(context)
    }

    override fun serve(session: IHTTPSession): Response {
        val currentContext = contextRef?.get() ?: return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "text/plain",
            "SERVER INTERNAL ERROR: Server is not ready"
        )

        var uri = session.uri
        // The bare root is mapped to the tour page, so both paths take the asset branch below.
        if (uri == "/") uri = "/tour.html"

        return when (uri) {
            "/tour.html" -> newChunkedResponse(
                Response.Status.OK,
                "text/html",
                currentContext.assets.open("vtour/tour.html")
            )
            else -> {
                val offlinePanosDir = File(currentContext.filesDir, "offlinePanos")
                if (!offlinePanosDir.isDirectory) {
                    return newFixedLengthResponse(
                        Response.Status.INTERNAL_ERROR,
                        "text/plain",
                        "SERVER INTERNAL ERROR: Server is not ready"
                    )
                }
                val fileToOpen = File(offlinePanosDir, uri)
                // Файлы вне каталога панорам не отдаются
                val insidePanosDir = fileToOpen.canonicalPath.startsWith(offlinePanosDir.canonicalPath + File.separator)
                // canonicalPath collapses .. segments, so /../shared_prefs/a.xml resolves outside
                // offlinePanos and fails the prefix check; that case and missing files both get an
                // empty 200 body.
                if (insidePanosDir && fileToOpen.exists()) {
                    newChunkedResponse(Response.Status.OK, getMimeType(uri), FileInputStream(fileToOpen))
                } else {
                    newChunkedResponse(Response.Status.OK, getMimeType(uri), ByteArrayInputStream(ByteArray(0)))
                }
            }
        }
    }

    /** Возвращает расширение переданного URI в виде строки. Если его нет, то возвращает null. */
    private fun getExtension(uri: String): String? {
        // Only the last path segment counts: /a.b/pano.jpg gives .jpg with the dot kept, /a.b/file
        // gives null, and a lone . is rejected by the length check.
        val fileName = uri.split("/").last()
        if (fileName.contains(".") && fileName.length > 1) {
            val dotPos = fileName.lastIndexOf(".")
            return fileName.substring(dotPos)
        }
        return null
    }

    private fun getMimeType(uri: String): String? {
        val extension = getExtension(uri)
        return if (extension != null) {
            MimeTypes.mimeType(extension)
        } else null
    }

    private fun readIndex(context: Context) {
        val sb = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(context.assets.open("vtour/tour.html"), "UTF-8"))
            reader.useLines { lines -> lines.forEach { sb.append(it) } }
        } catch (e: IOException) {
            Timber.e(e)
        }
        indexPage = sb.toString()
    }

    companion object {
        @JvmStatic
        fun startIfNeeded(applicationContext: Context) {
            // init runs on every call, replacing the stored Context and rereading the index, while
            // start happens only when the listener is not already alive.
            server.init(applicationContext)
            if (!server.isAlive()) server.start()
        }

        @JvmStatic
        fun stopServer() {
            if (server.wasStarted()) server.stop()
        }

        @JvmStatic
        fun needToStartServer(context: Context) = isExtractedZipExists(context)

        @JvmStatic
        fun isServerStarted() = server.isAlive()

        private val server = WebServer()
    }
}
