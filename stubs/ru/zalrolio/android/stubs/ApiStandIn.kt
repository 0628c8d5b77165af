// Stand-in for the guide API server (https://api.guide.example), which can't be had here. Serves,
// on the loopback interface only, GET api/v1/photo_tours/{id}/scene_groups, /scenes, /excursions
// and /media_archives from <data>/{id}/<name>.json, read at each request with "{base}" replaced by
// this server's own address, and GET api/v1/photo_tours/{id}/files/<path> from
// <data>/{id}/files/<path>. Anything else answers 404 with the API's error body.
// By itself: main(port, data folder), e.g. "8090 stubs/api-data"; in tests: ApiStandIn.start(),
// then Network.init(server.url) and server.stop().
package ru.zalrolio.android.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

class ApiStandIn(port: Int, dataDir: File) : NanoHTTPD("127.0.0.1", port) {

    private val dataDir = dataDir.canonicalFile

    /** The base URL to give Network.init, ending with a slash. */
    val url get() = "http://127.0.0.1:$listeningPort/"

    override fun serve(session: IHTTPSession): Response {
        val match = PATH.matchEntire(session.uri)
        // The tour folder must be a direct child of the data folder ("." or ".." are not).
        val tour = match?.let { File(dataDir, it.groupValues[1]).canonicalFile }
        if (session.method == Method.GET && match != null && tour?.parentFile == dataDir) {
            val (_, list, path) = match.destructured
            if (list.isNotEmpty()) {
                val file = File(tour, "$list.json")
                if (file.isFile) {
                    val json = file.readText().replace("{base}", url.trimEnd('/'))
                    return newFixedLengthResponse(Response.Status.OK, JSON, json)
                }
            } else {
                val files = File(tour, "files")
                val file = File(files, path).canonicalFile
                if (file.path.startsWith(files.path + File.separator) && file.isFile) {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name),
                            FileInputStream(file), file.length())
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, JSON, """{"status":404,"error":"Not found"}""")
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private val PATH = Regex("/api/v1/photo_tours/([^/]+)/(?:(scene_groups|scenes|excursions|media_archives)|files/(.+))")

        /** Starts a server on a daemon thread; port 0 takes a free one. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataDir: File = File("stubs/api-data")) =
                ApiStandIn(port, dataDir).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiStandIn(args.getOrNull(0)?.toInt() ?: 8090, File(args.getOrNull(1) ?: "stubs/api-data"))
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            println("API stand-in serving ${server.dataDir} at ${server.url}")
        }
    }
}
