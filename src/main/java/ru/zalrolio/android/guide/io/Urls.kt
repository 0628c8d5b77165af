package ru.zalrolio.android.guide.io

fun replaceForLocalThumb(url: String): String {
    // Only a URL with exactly one marker is rewritten by its tail; otherwise only the full prefix
    // is swapped.
    val split = url.split("c3a013fd/files/")
    if (split.size == 2) {
        return "${localhost()}/${split[1]}"
    } else {
        var split2 = url.replaceFirst("https://pano.tours.example/api/v1/photo_tours/c3a013fd/files/", "${localhost()}/")

        return split2
    }
}

fun localhost() = "http://localhost:8084"
