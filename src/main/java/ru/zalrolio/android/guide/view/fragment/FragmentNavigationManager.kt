/*
 * Switches the activity's screens by running fragment transactions on its support fragment
 * manager. It holds the activity only weakly, so every call does nothing once the activity is
 * gone. Top-level screens go into containerId or overlayContainerId, optionally or always after
 * removing every fragment the manager holds, and each commits at once with commitNow. Web pages
 * are tagged by WebViewTarget name or a fixed tag, and handleOnWebViewBackPressed finds them again
 * by those tags to pass on the back press. showScene and showScenes work on a caller's child
 * fragment manager instead and push onto its back stack.
 */
package ru.zalrolio.android.guide.view.fragment

import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import java.lang.ref.WeakReference

import org.koin.core.component.KoinComponent

import ru.zalrolio.android.guide.view.activity.BaseActivity
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.fragment.BaseSimpleWebViewFragment.WebViewTarget
import ru.zalrolio.android.guide.view.fragment.excursion.ExcursionsFragment
import ru.zalrolio.android.guide.view.fragment.favorites.FavoritesFragment
import ru.zalrolio.android.guide.view.fragment.locations.LocationsBottomLocations
import ru.zalrolio.android.guide.view.fragment.locations.LocationsFragment
import ru.zalrolio.android.guide.view.fragment.locations.WebTourFragment
import ru.zalrolio.android.guide.view.fragment.settings.SettingsFragment
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

/**
 * The activity is used only to build the weak reference. Both ids are container view ids in that
 * activity.
 */
class FragmentNavigationManager(activity: BaseActivity, private val containerId: Int,
                                private val overlayContainerId: Int) : KoinComponent {

    private val activityRef = WeakReference(activity)

    private fun fragmentManager(): FragmentManager? {
        return activityRef.get()?.supportFragmentManager
    }

    /**
     * Removes every fragment currently added, from either container, inside the caller's
     * transaction, so the removal takes effect only when that transaction commits.
     */
    private fun clearFragments(transaction: FragmentTransaction) {
        fragmentManager()?.fragments?.forEach {
            transaction.remove(it)
        }
    }

    /**
     * With clear false the other fragments stay and only the overlay content is swapped. The menu
     * is added without a tag.
     */
    fun showMainMenu(clear: Boolean) {
        fragmentManager()?.beginTransaction()?.apply {
            if (clear) {
                clearFragments(this)
            }
            replace(overlayContainerId, MenuFragment.instantiate())
            commitNow()
        }
    }

    /**
     * Always clears first, unlike the screens that take a clear flag.
     */
    fun showSettings() {
        fragmentManager()?.beginTransaction()?.apply {
            clearFragments(this)
            replace(overlayContainerId, SettingsFragment.instantiate(), SettingsFragment::class.java.canonicalName)
            commitNow()
        }
    }

    fun showLocations(clear: Boolean) {
        fragmentManager()?.beginTransaction()?.apply {
            if (clear) {
                clearFragments(this)
            }
            replace(containerId, LocationsFragment.instantiate(), "LocationsFragment")
            commitNow()
        }
    }

    fun showExcursions(clear: Boolean) {
        fragmentManager()?.beginTransaction()?.apply {
            if (clear) {
                clearFragments(this)
            }
            replace(containerId, ExcursionsFragment.instantiate(), "ExcursionsFragment")
            commitNow()
        }
    }

    fun showFavorites(clear: Boolean) {
        fragmentManager()?.beginTransaction()?.apply {
            if (clear) {
                clearFragments(this)
            }
            replace(overlayContainerId, FavoritesFragment.instantiate(), "FavoritesFragment")
            commitNow()
        }
    }

    /**
     * Does nothing while a fragment tagged with the target's name is visible, so calling
     * showCalendar twice runs only one transaction. Otherwise it clears everything and puts in
     * either the fragment held for that tag in a MainActivity's webViewFragments or a new
     * SimpleWebViewFragment with the target in its arguments.
     */
    private fun showSimpleWebView(target: WebViewTarget) {
        fragmentManager()?.run {
            val tag = target.name
            val shownFragment = findFragmentByTag(tag)
            if (shownFragment == null || !shownFragment.isVisible) {
                beginTransaction().apply {
                    clearFragments(this)
                    val activity = activityRef.get()
                    val bundle = Bundle().apply { putSerializable(BaseSimpleWebViewFragment.WebViewTargetKey, target) }
                    val fragmentsMap = if (activity is MainActivity) {
                        HashMap(activity.webViewFragments)
                    } else {
                        null
                    }
                    replace(
                            containerId,
                            fragmentsMap?.get(tag) ?: SimpleWebViewFragment.instantiate(bundle).also {
                                fragmentsMap?.put(tag, it)
                            },
                            tag
                    )
                    commitNow()
                }
            }
        }
    }

    fun showCalendar() {
        showSimpleWebView(WebViewTarget.CALENDAR)
    }

    fun showAbout() {
        showSimpleWebView(WebViewTarget.ABOUT)
    }

    fun showPrayerBook() {
        showSimpleWebView(WebViewTarget.PRAYER_BOOK)
    }

    /**
     * Takes the same path as showPrayerBook, so it also does nothing while the prayer book is
     * visible.
     */
    fun resetPrayerBook() {
        showPrayerBook()
    }

    /**
     * Uses a fixed tag instead of the target name, and handleOnWebViewBackPressed looks up this
     * tag first.
     */
    fun showRites() {
        fragmentManager()?.beginTransaction()?.apply {
            clearFragments(this)
            replace(containerId,
                    RitesWebViewFragment.instantiate(Bundle().apply { putSerializable(BaseSimpleWebViewFragment.WebViewTargetKey, WebViewTarget.RITES) }),
                    "RitesWebViewFragment")
            commitNow()
        }
    }

    /**
     * Nothing is shown when the scene has no photo tour link. A WebTourFragment already held under
     * tag is reused and given the new scene instead of being recreated. Each call adds a back
     * stack entry named by tag, and executePendingTransactions applies the commit right away.
     */
    fun showScene(childFragmentManager: FragmentManager, scene: Scene, tag: String, target: Int) {
        if (scene.photoTourLink.isNullOrBlank()) {
            return
        }

        val fragment: WebTourFragment
        val webTourFragment = childFragmentManager.findFragmentByTag(tag) as WebTourFragment?
        if (webTourFragment == null) {
            fragment = WebTourFragment.instantiate(scene)
        } else {
            fragment = webTourFragment
            fragment.refreshWithData(scene)
        }

        childFragmentManager.beginTransaction().also {
            it.replace(target, fragment, tag).addToBackStack(tag)
            it.commit()
        }
        childFragmentManager.executePendingTransactions()
    }

    /**
     * source must be a SceneGroup, a SceneTag or an Excursion, and each type calls its own
     * instantiate overload. Any other value gives null, and the !! then throws. The back stack
     * entry has no name.
     */
    fun showScenes(childFragmentManager: FragmentManager, target: Int, source: Any) {
        val fragment = when (source) {
            is SceneGroup -> LocationsBottomLocations.instantiate(source)
            is SceneTag -> LocationsBottomLocations.instantiate(source)
            is Excursion -> LocationsBottomLocations.instantiate(source)
            else -> null
        }
        childFragmentManager.beginTransaction().also {
            it.replace(target, fragment!!).addToBackStack(null)
            it.commit()
        }
        childFragmentManager.executePendingTransactions()
    }

    /**
     * Checks the rites tag first, then each WebViewTarget name in declaration order, and stops at
     * the first fragment found even if it is hidden. Only a visible fragment gets the back press,
     * cast to BaseSimpleWebViewFragment. A false result tells the caller to handle the back press
     * itself.
     */
    fun handleOnWebViewBackPressed(): Boolean {
        var fragment = fragmentManager()?.findFragmentByTag("RitesWebViewFragment")
        if (fragment == null) {
            WebViewTarget.values().forEach { target ->
                if (fragment == null) {
                    fragment = fragmentManager()?.findFragmentByTag(target.name)
                }
            }
        }

        return if (fragment?.isVisible == true) {
            (fragment as BaseSimpleWebViewFragment).onBackPressed()
        } else {
            false
        }
    }

}
