/*
 * Shows one tour scene in a web view hosted by a ScenesFragment, and handles its loading and error
 * overlays, seen and favorite marks through DBHelper, and audio for each scene. The current scene
 * is kept in the fragment arguments under SCENE. onViewCreated installs a WebViewClient and a
 * JavaScript bridge, then initScene reads that argument and sets up the page, toolbar title,
 * favorite mark and audio. The page reports which scene it shows through receiveMessageFromJS, and
 * the last known scene name is stored under LAST_JS_MESSAGE, so a scene the page already shows is
 * not loaded again. Most UI work is posted through handler and skipped once the instance state is
 * saved.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf

import org.koin.android.ext.android.inject

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.androidBugs.LollipopFixedWebView
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.db.OnDataLoaded
import ru.zalrolio.android.guide.util.webView.handleUrl
import ru.zalrolio.android.guide.util.webView.initWebTourWebView
import ru.zalrolio.android.guide.view.extentions.loadScene
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.ScenesFragment
import ru.zalrolio.android.guide.view.widget.locations.MarkIndicator
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.data.scene.Scene

import timber.log.Timber

class WebTourFragment : BaseFragment() {

    companion object {
        const val TAG = "WebTourFragment"
        const val SCENE = "SCENE_KEY"
        const val LAST_JS_MESSAGE = "LAST_JS_MESSAGE"

        /**
         * The scene is later read back with getSerializable, so it is stored in the arguments as a
         * Serializable.
         */
        fun instantiate(scene: Scene): WebTourFragment {
            return WebTourFragment().apply {
                arguments = bundleOf(SCENE to scene)
            }
        }
    }

    /**
     * Player for the current scene's track; it is released and set to null before each new scene
     * is set up and in onDestroyView, so null means no track is loaded.
     */
    internal var mediaPlayer: MediaPlayer? = null
    private val scenesData: ScenesData by inject()
    internal val dbHelper: DBHelper by inject()

    /**
     * The client is assigned after initWebTourWebView runs, so this client is the one in effect
     * for every later page load.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<FrameLayout>(R.id.locations_scene_web_view_back).setOnClickListener {
            goBack()
        }
        initWebTourWebView(view.findViewById(R.id.locations_scene_web_view), this)
        view.findViewById<LollipopFixedWebView>(R.id.locations_scene_web_view).webViewClient = object : WebViewClient() {

            // URL of the main page whose load last failed while the web server was not started;
            // onPageStarted clears it on every new load.
            private var errorUrl: String? = null

            // Both overloads pass the URL to handleUrl; returning true keeps the WebView from
            // loading that URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return context.handleUrl(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return context.handleUrl(request?.url?.toString())
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                // A failed load still reaches onPageFinished; for example, if errorUrl and url are
                // both "x", the method returns before the scene is marked as seen.
                if (!errorUrl.isNullOrBlank() && errorUrl == url)
                    return
                (arguments?.getSerializable(SCENE) as Scene?)?.apply {
                    name?.let { dbHelper.markSceneSeen(it) }
                }
                Timber.d("Page finished with URL $url")
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                errorUrl = null
                // Each new load shows the overlay with the spinner and hides any earlier error
                // panel.
                view.findViewById<LinearLayout>(R.id.web_tour_loading_overlay)?.visibility = View.VISIBLE
                view.findViewById<FrameLayout>(R.id.web_tour_loading_wrapper)?.visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.web_tour_loading_error)?.visibility = View.GONE
            }

            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                // Only a failure of the main page counts, and only while the web server reports it
                // is not started. A null request URL becomes "fake", so it never equals a null
                // page URL.
                if (!WebServer.isServerStarted() && (request?.url?.toString() ?: "fake") == webView?.url) {
                    errorUrl = request?.url?.toString()
                    view.findViewById<LinearLayout>(R.id.web_tour_loading_overlay)?.visibility = View.VISIBLE
                    view.findViewById<FrameLayout>(R.id.web_tour_loading_wrapper)?.visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.web_tour_loading_error)?.visibility = View.VISIBLE
                    // Calling findViewById on the WebView finds the WebView itself because it
                    // carries this id, so retry reloads the failed page.
                    view.findViewById<TextView>(R.id.web_tour_retry_button)?.setOnClickListener {
                        webView?.findViewById<LollipopFixedWebView>(R.id.locations_scene_web_view)?.reload();
                    }
                }
            }

            // Same handling as onReceivedError, applied to HTTP error responses for the main page.
            override fun onReceivedHttpError(webView: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(webView, request, errorResponse)
                if (!WebServer.isServerStarted() && (request?.url?.toString() ?: "fake") == webView?.url) {
                    errorUrl = request?.url?.toString()
                    view.findViewById<LinearLayout>(R.id.web_tour_loading_overlay)?.visibility = View.VISIBLE
                    view.findViewById<FrameLayout>(R.id.web_tour_loading_wrapper)?.visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.web_tour_loading_error)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.web_tour_retry_button)?.setOnClickListener {
                        webView?.findViewById<LollipopFixedWebView>(R.id.locations_scene_web_view)?.reload();
                    }
                }
            }
        }
        // Page scripts see this fragment as androidHandler; they can call only methods marked
        // @JavascriptInterface, which here means receiveMessageFromJS.
        view.findViewById<LollipopFixedWebView>(R.id.locations_scene_web_view).addJavascriptInterface(this, "androidHandler")
        // The overlay stays hidden until the first onPageStarted shows it.
        view.findViewById<LinearLayout>(R.id.web_tour_loading_overlay)?.visibility = View.GONE
        initScene()
    }

    private fun goBack() {
        (parentFragment as ScenesFragment?)?.goBack()
    }

    /**
     * This method is using with JavaScript. Web page could call this method
     * with data to determine what scene to open
     */
    @JavascriptInterface
    fun receiveMessageFromJS(sceneName: String?) {
        // JavaScript bridge calls arrive off the main thread, so the work is posted through
        // handler before it touches views.
        handler?.post {
            if (isStateSaved)
                return@post
            // "vr_open" and "vr_close" are control messages sent on to the parent and are never
            // looked up as scenes.
            if (sceneName == "vr_open" || sceneName == "vr_close") {
                changeVrState(sceneName == "vr_open")
                return@post
            }

            // An unknown name gives a null scene. That name is not stored, so the next message is
            // still compared with the last known scene.
            val scene = if (sceneName == null) null else scenesData.scene(sceneName)
            // For example, if the page sends "a" twice, the second message finds "a" already
            // stored and the parent is not notified again.
            val sceneChanged = sceneName != arguments?.getString(LAST_JS_MESSAGE)
            if (scene != null && arguments != null)
                arguments?.putString(LAST_JS_MESSAGE, sceneName)
            // Every message that is not a VR message hides the loading overlay, including one for
            // an unknown scene.
            view?.findViewById<LinearLayout>(R.id.web_tour_loading_overlay)?.visibility = View.GONE
            if (scene != null && sceneChanged) {
                (parentFragment as ScenesFragment?)?.onSceneUpdated(scene)
            }
        }
    }

    /**
     * Stores the scene, loads it into the web view unless it matches the scene the page last
     * reported, then sets up the title, the favorite mark and the audio.
     */
    private fun initScene(scene: Scene) {
        handler?.post {
            if (isStateSaved)
                return@post
            // The old scene is read before it is overwritten so that initAudio receives it.
            val prevScene = arguments?.getSerializable(SCENE) as Scene?
            arguments?.putSerializable(SCENE, scene)
            if (arguments?.getString(LAST_JS_MESSAGE) == null || arguments?.getString(LAST_JS_MESSAGE) != scene.name)
                view?.findViewById<LollipopFixedWebView>(R.id.locations_scene_web_view)?.apply {
                    loadScene(scene)
                }
            view?.findViewById<TextView>(R.id.scene_toolbar_text)?.text = scene.title
            // Favorites are keyed by scene name, so a nameless scene hides the control. This
            // branch is what makes scene.name!! in the listener below hold.
            if (scene.name == null)
                view?.findViewById<FrameLayout>(R.id.tour_view_favorite_wrapper)?.visibility = View.GONE
            else {
                view?.findViewById<FrameLayout>(R.id.tour_view_favorite_wrapper)?.visibility = View.VISIBLE
                dbHelper.isSceneFavorite(scene, object: OnDataLoaded<Boolean> {
                    override fun onDataLoaded(data: Boolean) {
                        view?.findViewById<MarkIndicator?>(R.id.tour_view_favorite)?.apply {
                            // The indicator gets its stored value before this scene's listener is
                            // attached, so the database is written only on later changes.
                            markSilently(data)
                            onMarkChangedListener = (object : MarkIndicator.OnMarkChangedListener {
                                override fun onMarkChanged(mark: Boolean) {
                                    if (mark)
                                        dbHelper.addSceneToFavorites(scene.name!!)
                                    else
                                        dbHelper.removeSceneFromFavorites(scene.name!!)
                                }
                            })
                        }
                    }
                })
            }
            //stop the current audio track before setting up the new scene
            if (parentFragment is ScenesFragment) {
                val exParentFragment = (parentFragment as ScenesFragment?)
                // stop can throw if the player is in the wrong state; the exception is logged and
                // release still runs.
                try {
                    mediaPlayer?.stop()
                } catch (e: Exception) { Timber.e(e) }
                mediaPlayer?.release()
                mediaPlayer = null
                // Audio is offered only when the parent reports an excursion; otherwise the play
                // button is hidden and reset to its play icon.
                if (exParentFragment?.isExcursion() == true)
                    initAudio(scene, prevScene)
                else {
                    view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.visibility = View.GONE
                    view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.setImageResource(R.drawable.ic_play_button)
                }
            }else{
                view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.visibility = View.GONE
            }
        }
    }

    /**
     * Re-reads SCENE from the arguments. Because initScene(scene) posts again, the setup runs two
     * handler turns later, and any exception thrown inside it is swallowed.
     */
    private fun initScene() {
        handler?.post {
            try {
                if (isStateSaved)
                    return@post
                val scene = arguments?.getSerializable(SCENE) as Scene?
                scene?.let { initScene(it) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Looks for a raw resource named like the scene, for example name "hall" gives R.raw.hall. It
     * returns with the button hidden if the name is blank, no resource exists (id 0), there is no
     * activity, or MediaPlayer.create returns null.
     */
    internal fun initAudio(scene: Scene, prevScene: Scene?) {
        view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.visibility = View.GONE
        val fileName = scene.name
        if (fileName.isNullOrBlank())
            return
        val id = resources.getIdentifier(fileName, "raw", context?.applicationContext?.packageName)
        if (id == 0 || activity == null)
            return
        mediaPlayer = MediaPlayer.create(activity, id)
        if (mediaPlayer == null)
            return
        view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.visibility = View.VISIBLE
        // A newly created player has not started, so this sets the play icon.
        view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.setImageResource(if (mediaPlayer?.isPlaying == true) R.drawable.ic_stop_button else R.drawable.ic_play_button)
        view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.setOnClickListener {
            val imageView = it as ImageView
            // Toggles playback and its icon. If the player has been released and set to null, the
            // icon falls back to play.
            mediaPlayer?.apply {
                if (isPlaying) {
                    pause()
                    imageView.setImageResource(R.drawable.ic_play_button)
                } else {
                    start()
                    imageView.setImageResource(R.drawable.ic_stop_button)
                }
            } ?: imageView.setImageResource(R.drawable.ic_play_button)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_scene_webview, container, false)
    }

    /**
     * Stores the scene and then re-runs setup through initScene, which posts once more.
     */
    fun refreshWithData(scene: Scene) {
        handler?.post {
            if (isStateSaved)
                return@post
            arguments?.putSerializable(SCENE, scene)
            initScene()
        }
    }

    /**
     * Pausing instead of releasing keeps the track's position, so playback can resume after the
     * fragment is shown again.
     */
    override fun onStop() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            view?.findViewById<AppCompatImageView>(R.id.play_pause_button)?.setImageResource(R.drawable.ic_play_button)
        }
        super.onStop()
    }

    /**
     * The player is released together with the view because the fragment instance can outlive it.
     */
    override fun onDestroyView() {
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    fun onVrOpened(opened: Boolean) {
        // The state checks run before posting, so the posted block uses requireView without
        // checking again. An open VR view hides the toolbar, the play button and the favorite
        // control.
        if (!isStateSaved && isAdded && isVisible) {
            handler?.post {
                requireView().findViewById<Toolbar>(R.id.web_tour_toolbar).visibility = if (opened) View.GONE else View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.play_button_wrapper).visibility = if (opened) View.GONE else View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.tour_view_favorite_wrapper).visibility = if (!opened) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The VR state is owned by the parent ScenesFragment; this fragment only forwards the page's
     * request.
     */
    private fun changeVrState(open: Boolean) {
        (parentFragment as ScenesFragment?)?.changeVrState(open)
    }
}
