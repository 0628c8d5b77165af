/*
 * Keeps a child map fragment in step with navigation state and with the bottom sheet's position.
 * changeState first sends the new state's scenes to the map, then rearranges the child back stack
 * and shows scene or list fragments through navManager. Bottom-sheet callbacks feed updateMapSize,
 * which records the chosen size in arguments and resizes the map, measuring the wrapper view once
 * through a one-shot layout listener. Most map calls return early once state is saved or the
 * fragment is detached, so late callbacks do nothing.
 */
package ru.zalrolio.android.guide.view.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import androidx.annotation.NonNull
import androidx.fragment.app.FragmentManager
import java.util.concurrent.atomic.AtomicInteger
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.fragment.locations.Action
import ru.zalrolio.android.guide.view.fragment.locations.CurrentScreen
import ru.zalrolio.android.guide.view.fragment.locations.CurrentState
import ru.zalrolio.android.guide.view.fragment.locations.LocationsViewModel
import ru.zalrolio.android.guide.view.fragment.locations.MapFragment
import ru.zalrolio.android.guide.view.fragment.locations.WebTourFragment
import ru.zalrolio.android.guide.view.utils.CustomBottomSheetBehavior
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

abstract class BaseLocationsFragment : BaseFragment(),
        CustomBottomSheetBehavior.OnBehaviorStateChangedListener, ScenesFragment {

    /**
     * Subclasses must assign this before findMapFragment runs, or reading the lateinit property
     * throws.
     */
    protected lateinit var mapFragmentTag: String

    protected val locationsViewModel: LocationsViewModel by viewModel()
    protected val repository: Repository by inject()
    protected lateinit var behavior: CustomBottomSheetBehavior<*>
    /**
     * A value of -1 or 0 means the wrapper height is not yet known, so the next HALF_SIZE request
     * measures it again.
     */
    private val mapViewHeight = AtomicInteger(-1)
    /**
     * Arguments key under which the last MapSizeState is kept, so onConfigurationChanged can apply
     * it again.
     */
    private val lastMapStateKey = "LAST_MAP_STATE"

    enum class MapSizeState {
        FULL_SIZE,
        HALF_SIZE
    }

    abstract fun currentScreen(): CurrentScreen
    abstract val containerId: Int

    /**
     * Work is posted to the handler and does nothing if there is no handler. FULL_SIZE sets the
     * map height to 0. HALF_SIZE with an unknown height applies the current stored height at once,
     * then applies it again after the next layout with the measured height.
     */
    protected fun updateMapSize(size: MapSizeState) {
        handler?.post {
            // Writing arguments on an added fragment whose state is saved throws
            // IllegalStateException in androidx Fragment, so the whole step is skipped.
            if (isStateSaved) return@post
            if (arguments == null) arguments = Bundle()
            arguments?.putSerializable(lastMapStateKey, size)

            if (size == MapSizeState.HALF_SIZE) {
                val view = view?.findViewById<View>(R.id.fragment_map_wrapper)
                if (mapViewHeight.get() <= 0) {
                    updateMapHeight()
                    view?.let {
                        it.viewTreeObserver?.addOnGlobalLayoutListener(object :
                                ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // The listener removes itself first, so each registration measures
                                // only once.
                                it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                mapViewHeight.set(it.measuredHeight)
                                updateMapHeight()
                            }
                        })
                    }
                } else {
                    updateMapHeight()
                }
            } else {
                findMapFragment()?.setHeight(0)
            }
        }
    }

    private fun updateMapHeight() {
        val bottomSheetBarHeight = resources.getDimension(R.dimen.ic_bottom_sheet_peek_height).toInt()
        // Integer arithmetic: with a measured height of 1000 and a peek height of 100, the result
        // is 1100/2 + 100/4 = 550 + 25 = 575.
        findMapFragment()?.setHeight((mapViewHeight.get() + bottomSheetBarHeight).div(2) + bottomSheetBarHeight.div(4))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.apply {
            // Resetting to 0 forces a fresh measurement for the new configuration. The stored size
            // is then applied again, and only while the view exists.
            mapViewHeight.set(0)
            (arguments?.get(lastMapStateKey) as MapSizeState?)?.apply { updateMapSize(this) }
        }
    }

    override fun onBehaviorStateChanged(state: Int) {
        when (state) {
            // Collapsed, hidden and 8 give a full-size map, and half-expanded and 7 give a
            // half-size map. Any other state leaves the map size unchanged.
            BottomSheetBehavior.STATE_COLLAPSED,
            BottomSheetBehavior.STATE_HIDDEN,
            8 -> updateMapSize(
                MapSizeState.FULL_SIZE
            )
            BottomSheetBehavior.STATE_HALF_EXPANDED,
            7 -> updateMapSize(
                MapSizeState.HALF_SIZE
            )
        }
    }

    /**
     * Returns null while state is saved or the fragment is not added, so callers use ?. and
     * silently skip. A fragment under the tag that is not a MapFragment makes the cast throw.
     */
    protected fun findMapFragment(): MapFragment? {
        if (isStateSaved || !isAdded) {
            return null
        }
        return childFragmentManager.findFragmentByTag(mapFragmentTag) as MapFragment?
    }

    /**
     * The null scene list becomes an empty list in requestUpdateMap.
     */
    protected fun cleanMap() = requestUpdateMap(null, null, false, false)

    protected fun changeState(newState: CurrentState?) {
        // The map is updated before the child fragments change.
        updateMap(newState)
        openFragment(newState)
    }

    private fun openFragment(newState: CurrentState?) {
        // A null or top-level state empties the child back stack and shows nothing new.
        if (newState == null || newState.isTopLevel) {
            clearBackStack()
            return
        }
        if (newState.navigationAction == Action.POP_STACK && childFragmentManager.backStackEntryCount != 0) {
            if (childFragmentManager.findFragmentByTag("TAG") != null) {
                // Flag 0 pops back to the "TAG" entry but keeps that entry itself.
                childFragmentManager.popBackStackImmediate("TAG", 0)
                return
            }
        }
        if (childFragmentManager.backStackEntryCount != 0 && newState.scene != null) {
            val topFragment = childFragmentManager.getBackStackEntryAt(childFragmentManager.backStackEntryCount - 1)
            // A visible web tour already on top is refreshed in place instead of being replaced by
            // a new transaction.
            if ("WebTourFragment" == topFragment.name) {
                val webViewFrag =
                    childFragmentManager.findFragmentByTag("WebTourFragment") as WebTourFragment?
                if (webViewFrag != null && webViewFrag.isVisible) {
                    webViewFrag.refreshWithData(newState.scene)
                    zoomMapTo(newState.scene)
                    return
                }
            }
        }
        // The inclusive pop removes the web tour entry and everything above it, so a new scene
        // replaces it instead of stacking. More than one of the following fields may be non-null,
        // and each one shows its own fragment.
        childFragmentManager.popBackStackImmediate("WebTourFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (newState.scene != null) {
            navManager?.showScene(
                childFragmentManager,
                newState.scene,
                "WebTourFragment",
                containerId
            )
            zoomMapTo(newState.scene)
        }
        if (newState.excursion != null) navManager?.showScenes(
            childFragmentManager,
            containerId,
            newState.excursion
        )
        if (newState.group != null) navManager?.showScenes(
            childFragmentManager,
            containerId,
            newState.group
        )
        if (newState.tag != null) navManager?.showScenes(
            childFragmentManager,
            containerId,
            newState.tag
        )
    }

    private fun updateMap(newState: CurrentState?) {
        // EXCURSIONS clears the map without using all points. Every other screen, a null state
        // included, sends an empty list with useAllPoints set to true.
        if (newState == null || newState.isTopLevel) {
            if (newState?.currentScreen == CurrentScreen.EXCURSIONS) {
                clearMap()
            } else if (newState?.currentScreen == CurrentScreen.TAGS) {
                requestUpdateForMap(emptyList<Scene>())
            } else {
                requestUpdateForMap(emptyList<Scene>())
            }
            return
        }
        // Each non-null field sends its own request, in the order group, scene, tag, excursion.
        if (newState.group != null) requestUpdateForMap(repository.getScenesWithSubGroupsScenes(newState.group))
        newState.scene?.let { refreshMap(it) }
        newState.tag?.let { requestUpdateForMap(it) }
        newState.excursion?.let { requestUpdateForMap(it) }
    }

    /**
     * Overrides must call super, or the scene request is lost.
     */
    @CallSuper
    protected open fun refreshMap(scene: Scene?) {
        scene?.let { requestUpdateForMap(it) }
    }

    protected fun clearBackStack() {
        // A null name with the inclusive flag pops every entry on the child back stack.
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    protected fun requestUpdateMap(
        activeScenes: Collection<Scene>?,
        currentScene: Scene? = null,
        useAllPoints: Boolean = false,
        useLines: Boolean = false
    ) {
        if (isStateSaved) {
            return
        }
        findMapFragment()?.requestUpdateMap(activeScenes ?: emptyList(), currentScene, useAllPoints, useLines)
    }

    /**
     * Excursion scenes are drawn with lines and without useAllPoints, and a null scene list
     * becomes empty.
     */
    private fun requestUpdateForMap(excursion: Excursion) {
        if (isStateSaved) {
            return
        }
        findMapFragment()?.requestUpdateMap(excursion.scenes ?: emptyList(), null,false, true)
    }

    private fun requestUpdateForMap(scenes: Collection<Scene?>?) {
        if (isStateSaved) {
            return
        }
        // Null scenes are dropped before the request.
        findMapFragment()?.requestUpdateMap(scenes?.filterNotNull() ?: emptyList(), null,true, false)
    }

    private fun requestUpdateForMap(scene: Scene) {
        if (isStateSaved) {
            return
        }
        // A scene without a group still becomes the current scene, but it is shown against an
        // empty scene list.
        val sceneGroups = repository.group(scene).let {
            if (it == null) return@let emptyList()
            repository.getScenes(it)
        }
        findMapFragment()?.requestUpdateMap(sceneGroups, scene,true, false)
    }

    private fun requestUpdateForMap(tag: SceneTag?) {
        if (isStateSaved) {
            return
        }
        val tags = repository.getScenes(tag)
        findMapFragment()?.requestUpdateMap(tags,null, true, false)
    }

    private fun clearMap() {
        if (isStateSaved) {
            return
        }
        findMapFragment()?.requestUpdateMap(emptyList<Scene>(), null,false, false)
    }

    private fun zoomMapTo(point: Pair<Double, Double>) {
        // The state is checked again when the posted task runs, because the fragment may be saved
        // or detached after posting.
        handler?.post {
            if (!isStateSaved && isAdded) findMapFragment()?.moveAndZoomTo(point)
        }
    }

    /**
     * A scene with a null lat or lng throws NullPointerException here.
     */
    private fun zoomMapTo(scene: Scene) = zoomMapTo(Pair(scene.lat!!.toDouble(), scene.lng!!.toDouble()))

    override fun changeVrState(opened: Boolean) {
        // Opening VR hides the peek view and opens the sheet, and closing it shows the peek view
        // again. Nothing happens unless the fragment is added, visible and not saved.
        if (!isStateSaved && isAdded && isVisible) {
            (activity as MainActivity?)?.changeVrState(opened)
            (childFragmentManager.findFragmentByTag("WebTourFragment") as WebTourFragment?)?.onVrOpened(opened)
            if (opened) {
                bottomSheetPeek().visibility = View.GONE
                openBottomSheet()
            } else bottomSheetPeek().visibility = View.VISIBLE
        }

    }

    /**
     * Subclasses must return a non-null view.
     */
    @NonNull
    protected abstract fun bottomSheetPeek(): View

    protected abstract fun openBottomSheet()
}
