/*
 * Loads a scene into a WebView, preferring the local web server when started.
 */
package ru.zalrolio.android.guide.view.extentions

import android.webkit.WebView

import ru.zalrolio.android.guide.io.localhost
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.data.scene.Scene

fun WebView.loadScene(scene: Scene) {
        if (WebServer.isServerStarted()) {
            // The scene name goes in the startscene query parameter.
            loadUrl("${localhost()}?startscene=${scene.name}")
        } else {
            // Without the server, the scene's own photo tour link is used.
            loadUrl(scene.photoTourLink.orEmpty())
        }
}
