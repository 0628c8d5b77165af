/*
 * Hosts the main screen: a bottom menu switches sections through the navigation manager, and a
 * fragment lifecycle listener hides the bar while the menu or a simple web view is on screen and
 * shows it again when that fragment pauses. On create, the activity sends the user to the splash
 * screen if the repository has not loaded, then starts the local web server and binds a Custom
 * Tabs service so links can open in a warmed browser session. An unzip broadcast receiver is
 * registered only between onStart and onStop; a successful extraction restarts the server check
 * and refreshes the settings screen. A VR mode switches the window to fullscreen landscape and
 * hides the bottom menu, and Back leaves that mode first.
 */
package ru.zalrolio.android.guide.view.activity.main

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.mapbox.mapboxsdk.Mapbox

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

import org.chromium.customtabsclient.shared.CustomTabsHelper
import org.chromium.customtabsclient.shared.ServiceConnection
import org.chromium.customtabsclient.shared.ServiceConnectionCallback
import org.chromium.customtabsclient.shared.SessionHelper
import org.koin.android.ext.android.getKoin

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.io.UnpackZipService
import ru.zalrolio.android.guide.util.ACTION_UNZIP
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.guide.view.activity.BaseActivity
import ru.zalrolio.android.guide.view.activity.SplashActivity
import ru.zalrolio.android.guide.view.fragment.BaseLocationsFragment
import ru.zalrolio.android.guide.view.fragment.BaseSimpleWebViewFragment
import ru.zalrolio.android.guide.view.fragment.FragmentNavigationManager
import ru.zalrolio.android.guide.view.fragment.MenuFragment
import ru.zalrolio.android.guide.view.fragment.RitesWebViewFragment
import ru.zalrolio.android.guide.view.fragment.SimpleWebViewFragment
import ru.zalrolio.android.guide.view.fragment.favorites.FavoritesFragment
import ru.zalrolio.android.guide.view.fragment.settings.SettingsFragment
import ru.zalrolio.android.guide.view.main_menu.MainMenuAction
import ru.zalrolio.android.guide.view.widget.main_menu.MainBottomMenu
import ru.zalrolio.android.guide.view.widget.main_menu.OnBottomMenuSelectedListener
import ru.zalrolio.android.guide.webserver.WebServer

import timber.log.Timber

class MainActivity : BaseActivity(), OnBottomMenuSelectedListener<MainMenuAction>,
    Application.ActivityLifecycleCallbacks {

    /**
     * Both container IDs go to the navigation manager: the main layout and an overlay layout drawn
     * above it.
     */
    override fun initNavManager() {
        navManager = FragmentNavigationManager(this, R.id.main_fragment_layout, R.id.over_fragment_layout)
    }

    private lateinit var slideBottomViewUp: Animation
    private lateinit var slideBottomViewDown: Animation
    /**
     * Kept so the same instance can be unregistered in onActivityDestroyed.
     */
    private var fragmentLifecycleCallbacks: LifecycleCallbacks? = null

    val webViewFragments = HashMap<String, BaseSimpleWebViewFragment?>()

    /**
     * Built once per activity and re-registered on every start, so it must survive repeated
     * register and unregister calls.
     */
    private val unzippingReceiver = UnzippingReceiver(this)

    /**
     * Set and cleared only by serviceCallback; while it is null no session can be created.
     */
    private var client: CustomTabsClient? = null

    private var connection: CustomTabsServiceConnection? = null
    private var customTabsSession: CustomTabsSession? = null
    /**
     * Browser package chosen for binding; it is reused by openChromeTabs to target that browser
     * when there is no session.
     */
    private var packageNameToBind: String? = null

    private val repository by lazy { getKoin().get<Repository>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // If data is missing, checkData has already started the splash screen and finished this
        // activity, so no view or service setup should run.
        if (!checkData()) return

        initView()

        Mapbox.getInstance(this, getString(R.string.mapbox_access_token))

        startServerIfNeeded()

        // On a recreate the fragment manager restores the previous fragments, so the main menu is
        // pushed only on a fresh start.
        if (savedInstanceState == null) {
            handler.post {
                navManager.showMainMenu(true)
            }
        }

        bindCustomTabsService()
    }

    override fun onDestroy() {
        unbindCustomTabsService()
        super.onDestroy()
    }

    /**
     * A startup failure is logged and shown as a dialog instead of being rethrown, so the activity
     * stays usable without the server.
     */
    private fun startServerIfNeeded() {
        if (WebServer.needToStartServer(this))
            try {
                WebServer.startIfNeeded(applicationContext)
            } catch (exception: Exception) {
                Timber.e(exception)
                AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.unable_to_start_server)
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface?.dismiss() }
                    .show()
            }
    }

    private fun initView() {
        slideBottomViewUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up)
        slideBottomViewDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down)
        // The bar becomes visible when the slide-in starts so it can be seen while it moves;
        // otherwise it would stay GONE for the whole animation.
        slideBottomViewUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                bottom_menu.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}
        })

        // The bar becomes GONE only when the slide-out finishes, so the animation stays visible
        // until it ends.
        slideBottomViewDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                bottom_menu.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationStart(animation: Animation?) {}
        })

        // The first item is checked before the listener is attached, which keeps
        // onMenuItemSelected from running for it during setup.
        bottom_menu.checkFirst()
        bottom_menu.setOnItemSelectedListener(this)
    }

    /**
     * Each section maps to one navigation call; any other action does nothing here.
     */
    override fun onMenuItemSelected(button: MainMenuAction) {
        when (button) {
            MainMenuAction.MENU -> navManager.showMainMenu(true)
            MainMenuAction.LOCATIONS -> navManager.showLocations(true)
            MainMenuAction.PRAYER_BOOK -> navManager.showPrayerBook()
            MainMenuAction.TOURS -> navManager.showExcursions(true)
            MainMenuAction.FAVORITES -> navManager.showFavorites(true)
            MainMenuAction.COMMEMORATION -> navManager.showRites()
            else -> {}
        }
    }

    /**
     * Called on a tap even when the item is already checked; tapping the prayer book again resets
     * it to its start.
     */
    override fun onMenuItemClicked(button: MainMenuAction) {
        if (button == MainMenuAction.PRAYER_BOOK) {
            navManager.resetPrayerBook()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregisterReceiver in onStop, so unzip results arrive only while the
        // activity is started.
        registerReceiver(unzippingReceiver, IntentFilter(ACTION_UNZIP))
    }

    override fun onStop() {
        unregisterReceiver(unzippingReceiver)
        super.onStop()
    }

    /**
     * Back is handled in order: first leave VR fullscreen and tell each location, excursion or
     * favorites fragment found by tag to close VR; then let a web view go back in its history; if
     * the main menu is showing, use the default behaviour; else return to the menu.
     */
    override fun onBackPressed() {
        val menuFragment = supportFragmentManager.fragments.firstOrNull { it is MenuFragment }
        if (isFullScreen()) {
            cleanFullscreen()
            (supportFragmentManager.findFragmentByTag("LocationsFragment") as BaseLocationsFragment?)
                ?.changeVrState(false)
            (supportFragmentManager.findFragmentByTag("ExcursionsFragment") as BaseLocationsFragment?)
                ?.changeVrState(false)
            (supportFragmentManager.findFragmentByTag("FavoritesFragment") as FavoritesFragment?)
                ?.changeVrState(false)
        } else {
            if (!navManager.handleOnWebViewBackPressed()) {
                if (menuFragment != null && menuFragment.isVisible) {
                    super.onBackPressed()
                } else {
                    navManager.showMainMenu(true)
                    // Updates the check mark without firing onMenuItemSelected, which would show
                    // the menu a second time.
                    checkMainMenuSilently(MainMenuAction.MENU)
                }
            }
        }
    }

    /**
     * Public so fragments can keep the bar selection in step with screens they open themselves.
     */
    fun checkMainMenuSilently(action: MainMenuAction) {
        bottom_menu.checkSilently(action)
    }

    fun showBottomBar(animated: Boolean) {
        if (animated) {
            bottom_menu.startAnimation(slideBottomViewUp)
        } else {
            bottom_menu.visibility = View.VISIBLE
        }
    }

    fun hideBottomBar(animated: Boolean) {
        if (animated) {
            bottom_menu.startAnimation(slideBottomViewDown)
        } else {
            bottom_menu.visibility = View.GONE
        }
    }

    fun isBottomBarVisible() = bottom_menu.visibility == View.VISIBLE

    /**
     * Returns the new state: true when the bar is sliding in, false when it is sliding out.
     */
    fun toggleBottomBarVisibilityAnimated(): Boolean {
        if (bottom_menu.visibility == View.VISIBLE) {
            bottom_menu.startAnimation(slideBottomViewDown)
            return false
        } else {
            bottom_menu.startAnimation(slideBottomViewUp)
            return true
        }
    }

    // region FragmentLifecycleCallbacks

    private class LifecycleCallbacks(activity: MainActivity) : FragmentManager.FragmentLifecycleCallbacks() {
        /**
         * Held weakly so the fragment manager's listener list does not keep a destroyed activity
         * alive.
         */
        private val activityRef = WeakReference(activity)

        /**
         * The menu and simple web view fragments take the full screen, so the bar is hidden
         * without animation while one of them is resumed and shown again when it pauses.
         */
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            activityRef.get()?.let {
                if (f is MenuFragment || f is SimpleWebViewFragment)
                    it.hideBottomBar(false)
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            activityRef.get()?.let {
                if (f is MenuFragment || f is SimpleWebViewFragment)
                    it.showBottomBar(false)
            }
        }

        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {}
        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {}
    }

    /**
     * When called, this removes the fragment listener and stops the web server; a failed stop is
     * only logged.
     */
    override fun onActivityDestroyed(activity: Activity) {
        fragmentLifecycleCallbacks?.let {
            supportFragmentManager.unregisterFragmentLifecycleCallbacks(it)
        }
        try {
            WebServer.stopServer()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Creates a new listener and registers it for direct child fragments only, since the second
     * argument is false.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        fragmentLifecycleCallbacks = LifecycleCallbacks(this)
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks!!, false)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}

    // endregion

    fun openChromeTabs(url: String) {
        // The session is null until a browser service has connected, and the builder also accepts
        // null.
        val session: CustomTabsSession? = getSession()
        val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder(session)

        builder.apply {
            setToolbarColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme))
            enableUrlBarHiding()
            setShowTitle(false)
        }

        val customTabsIntent = builder.build()
        // With a session, the keep-alive extra asks the browser to keep this app's process alive;
        // without one, the intent is pinned to the chosen browser package if one was found.
        if (session != null) {
            CustomTabsHelper.addKeepAliveExtra(this, customTabsIntent.intent)
        } else if (!TextUtils.isEmpty(packageNameToBind)) {
            customTabsIntent.intent.setPackage(packageNameToBind)
        }

        customTabsIntent.launchUrl(this@MainActivity, Uri.parse(url))
    }

    /**
     * Returns false after starting the splash screen and finishing, so callers must stop their own
     * work when it returns false.
     */
    private fun checkData(): Boolean {
        if (!repository.isLoaded()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return false
        }
        return true
    }

    fun changeVrState(opened: Boolean) {
        if (opened) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // VR mode forces landscape; cleanFullscreen sets orientation back to unspecified
            // rather than to any saved value.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            bottom_menu_wrapper.visibility = View.GONE
        } else {
            cleanFullscreen()
        }
    }

    private fun cleanFullscreen() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        bottom_menu_wrapper.visibility = View.VISIBLE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (!checkData()) return

        if (intent.data != null) {
            Timber.d("ON NEW INTENT ${intent.dataString}")
        }

        // Only browsable https links to the app's own host are handled; a link that does not start
        // with the rites URL is logged as an error and dropped.
        if (intent.hasCategory(Intent.CATEGORY_BROWSABLE) && intent.data?.scheme == "https"
            && intent.data?.host == "guide.example"
        ) {
            val data = intent.data.toString()
            val ritesUrl = getString(R.string.url_rites)
            if (data.startsWith(ritesUrl)) {
                updateRitesFragment(data)
            } else {
                Timber.e("Unknown url redirection from ${intent.data}")
            }
        }
    }

    /**
     * Fullscreen is read from the window flags, so VR mode is detected by this flag alone, with no
     * separate field.
     */
    private fun isFullScreen() = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /**
     * The URL is applied only when the most recently added fragment is visible and is the rites
     * web view; otherwise the link is ignored.
     */
    private fun updateRitesFragment(url: String) {
        val fr = supportFragmentManager.fragments.lastOrNull()
        if (fr != null && fr.isVisible) {
            if (fr is RitesWebViewFragment) {
                fr.refreshWithUrl(url)
            }
        }
    }
    // region Custom Tabs

    private val serviceCallback = object : ServiceConnectionCallback {
        override fun onServiceConnected(client: CustomTabsClient) {
            this@MainActivity.client = client
        }

        override fun onServiceDisconnected() {
            this@MainActivity.client = null
        }
    }

    /**
     * Creates a session once per connection and stores it for the whole activity; when the client
     * is gone, the cached session is dropped so a stale one is never returned.
     */
    private fun getSession(): CustomTabsSession? {
        if (client == null) {
            customTabsSession = null
        } else if (customTabsSession == null) {
            customTabsSession = client?.newSession(CustomTabsCallback())
            SessionHelper.setCurrentSession(customTabsSession)
        }
        return customTabsSession
    }

    /**
     * Does nothing if a client is already connected or no browser offering Custom Tabs is found;
     * if binding fails, the connection is cleared so onDestroy does not unbind it.
     */
    private fun bindCustomTabsService() {
        if (client != null) return

        if (TextUtils.isEmpty(packageNameToBind)) {
            packageNameToBind = CustomTabsHelper.getPackageNameToUse(this)
            if (packageNameToBind == null) return
        }

        connection = ServiceConnection(serviceCallback)
        val ok = CustomTabsClient.bindCustomTabsService(this, packageNameToBind, connection!!)
        if (!ok) {
            connection = null
        }
    }

    /**
     * Unbinds only when a connection object exists, then clears the client and session so
     * getSession returns null afterwards.
     */
    private fun unbindCustomTabsService() {
        connection?.let { unbindService(it) }
        client = null
        customTabsSession = null
    }

    // endregion

    class UnzippingReceiver(activity: MainActivity) : BroadcastReceiver() {
        private val activityRef = WeakReference(activity)

        /**
         * A FINISHED status shows no dialog, and a missing or null status gives no message; in
         * every case the settings screen is refreshed.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            activityRef.get()?.let { activity ->
                val status: UnpackZipService.ExtractingStatus? =
                    intent?.getSerializableExtra("STATUS") as UnpackZipService.ExtractingStatus?
                if (status != UnpackZipService.ExtractingStatus.FINISHED) {
                    val message = when (status) {
                        null -> null
                        // A successful extraction may provide the files the server needs, so
                        // startup is checked again before the success message is shown.
                        UnpackZipService.ExtractingStatus.SUCCESS -> {
                            activity.startServerIfNeeded()
                            context?.getString(R.string.notification_message_unzipping_success)
                        }
                        // All four failure statuses share the generic error text.
                        UnpackZipService.ExtractingStatus.ZIP_FILE_NOT_FOUND,
                        UnpackZipService.ExtractingStatus.UNABLE_TO_CREATE_DIRS,
                        UnpackZipService.ExtractingStatus.ERROR_WHILE_EXTRACTING,
                        UnpackZipService.ExtractingStatus.ERROR_WHILE_COPY ->
                            context?.getString(R.string.error)
                        else -> null
                    }
                    if (message != null) {
                        // The dialog cannot be cancelled, so the settings refresh tied to the OK
                        // button always runs once it is closed.
                        AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                dialog.dismiss()
                                GlobalScope.handled(Dispatchers.Main) {
                                    val fragment =
                                        activity.supportFragmentManager.findFragmentByTag(SettingsFragment::class.java.canonicalName!!) as SettingsFragment?
                                    fragment?.refreshView()
                                }
                            }.show()
                    }
                }

                // Refreshes the settings fragment, found by its class name as tag, at once, before
                // any dialog is closed; this is skipped if that fragment is not present.
                GlobalScope.handled(Dispatchers.Main) {
                    val fragment =
                        activity.supportFragmentManager.findFragmentByTag(SettingsFragment::class.java.canonicalName!!) as SettingsFragment?
                    fragment?.refreshView()
                }
            }
        }
    }
}
