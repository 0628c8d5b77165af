package ru.zalrolio.android.guide.util.webView

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.fragment.app.Fragment
import timber.log.Timber

/**
 * Settings of the site pages (About, calendar, prayer book, commemoration).
 */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.initSimpleWebView() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

/**
 * Settings of the panorama page: it runs JavaScript and plays its sounds and videos without a tap.
 * The fragment adds its own JavaScript interface and client.
 */
@SuppressLint("SetJavaScriptEnabled")
fun initWebTourWebView(webView: WebView, @Suppress("UNUSED_PARAMETER") fragment: Fragment) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mediaPlaybackRequiresUserGesture = false
    }
}

/**
 * mailto: and tel: links open the mail and phone apps and give true; any other link, or no
 * context, gives false so the WebView loads it.
 */
fun Context?.handleUrl(url: String?): Boolean {
    if (this == null || url == null) return false
    return try {
        when {
            url.startsWith("mailto:") -> {
                openMailApp(url)
                true
            }
            url.startsWith("tel:") -> {
                openTel(url)
                true
            }
            else -> false
        }
    } catch (e: ActivityNotFoundException) {
        // No installed app takes the link; it is dropped.
        Timber.e(e)
        true
    }
}

fun Context.openMailApp(url: String) {
    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
}

fun Context.openTel(url: String) {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
}
