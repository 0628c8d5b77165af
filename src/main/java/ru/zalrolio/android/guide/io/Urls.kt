/*
 * Rewrites a remote file URL so it points at a server on localhost port 8084, keeping the path
 * after the files segment.
 */
package ru.zalrolio.android.guide.io

fun replaceForLocalThumb(url: String): String {
    val split = url.split("c3a013fd/files/")
    if (split.size == 2) {
        return "${localhost()}/${split[1]}"
    } else {
        return url.replaceFirst("https://pano.tours.example/api/v1/photo_tours/c3a013fd/files/", "${localhost()}/")
    }
}

fun localhost() = "http://localhost:8084"
