/*
 * Gives a MIME type for a file name or URL by matching its lowercased ending against a fixed table
 * of dot-prefixed extensions. mimeType scans the table's keys and returns the type of the first
 * extension the string ends with. It returns null for a null input or when nothing matches.
 */
package ru.zalrolio.android.guide.webserver

import java.util.Locale

object MimeTypes {

    /**
     * In mapOf a repeated key keeps its last value and its first position. So .ogg gives
     * application/ogg, .aac gives audio/aac-adts, .m3u gives application/x-mpegurl, .m3u8 gives
     * audio/x-mpegurl, and .mpg and .mpeg give video/mp2p.
     */
    @JvmStatic
    val types: Map<String, String> = mapOf(
        ".mp3" to "audio/mpeg",
        ".mpga" to "audio/mpeg",
        ".m4a" to "audio/mp4",
        ".wav" to "audio/x-wav",
        ".amr" to "audio/amr",
        ".awb" to "audio/amr-wb",
        ".ogg" to "audio/ogg",
        ".ogg" to "application/ogg",
        ".oga" to "application/ogg",
        ".aac" to "audio/aac",
        ".aac" to "audio/aac-adts",
        ".mka" to "audio/x-matroska",
        ".mid" to "audio/midi",
        ".midi" to "audio/midi",
        ".xmf" to "audio/midi",
        ".rtttl" to "audio/midi",
        ".smf" to "audio/sp-midi",
        ".imy" to "audio/imelody",
        ".rtx" to "audio/midi",
        ".ota" to "audio/midi",
        ".mxmf" to "audio/midi",

        ".mpeg" to "video/mpeg",
        ".mpg" to "video/mpeg",
        ".mp4" to "video/mp4",
        ".m4v" to "video/mp4",
        ".3gp" to "video/3gpp",
        ".3gpp" to "video/3gpp",
        ".3g2" to "video/3gpp2",
        ".3gpp2" to "video/3gpp2",
        ".mkv" to "video/x-matroska",
        ".webm" to "video/webm",
        ".ts" to "video/mp2ts",
        ".avi" to "video/avi",

        ".jpg" to "image/jpeg",
        ".jpeg" to "image/jpeg",
        ".gif" to "image/gif",
        ".png" to "image/png",
        ".bmp" to "image/x-ms-bmp",
        ".wbmp" to "image/vnd.wap.wbmp",
        ".webp" to "image/webp",

        ".m3u" to "audio/x-mpegurl",
        ".m3u" to "application/x-mpegurl",
        ".pls" to "audio/x-scpls",
        ".wpl" to "application/vnd.ms-wpl",
        ".m3u8" to "application/vnd.apple.mpegurl",
        ".m3u8" to "audio/mpegurl",
        ".m3u8" to "audio/x-mpegurl",
        ".fl" to "application/x-android-drm-fl",

        ".txt" to "text/plain",
        ".htm" to "text/html",
        ".xml" to "text/xml",
        ".js" to "text/javascript",
        ".html" to "text/html",
        ".pdf" to "application/pdf",
        ".doc" to "application/msword",
        ".xls" to "application/vnd.ms-excel",
        ".ppt" to "application/mspowerpoint",
        ".flac" to "audio/flac",
        ".zip" to "application/zip",
        ".mpg" to "video/mp2p",
        ".mpeg" to "video/mp2p"
    )

    @JvmStatic
    fun mimeType(url: String?): String? {
        if (url == null) {
            return null
        }
        val lowerCased = url.lowercase(Locale.getDefault())
        // Keys are tried in table order and the first suffix match wins. For example "Song.MP3"
        // becomes "song.mp3", matches .mp3 and returns audio/mpeg. "a.mp3?x=1" ends with no key
        // and returns null.
        for (it in types.keys) {
            if (lowerCased.endsWith(it)) {
                return types[it]
            }
        }
        return null
    }
}
