/*
 * Hosts the locations screen, a map with a bottom sheet that holds a tabbed ViewPager of child
 * pages. Navigation runs through locationsViewModel. Taps on groups, scenes and tags, page changes
 * and back all push or pop a CurrentState, and the observer set in onActivityCreated passes each
 * new state to changeState. The selected page decides the CurrentScreen attached to each state,
 * and currentState() exposes the top state so child lists can align with it.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.fragment_locations.*
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.fragment.BaseLocationsFragment
import ru.zalrolio.android.guide.view.utils.BottomSheetUtils
import ru.zalrolio.android.guide.view.utils.CustomBottomSheetBehavior
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

class LocationsFragment : BaseLocationsFragment() {

    override val containerId: Int = R.id.locations_bottom_fragment_holder

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_locations, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The sheet behavior comes from the inflated layout and reports its state changes back to
        // this fragment.
        behavior = CustomBottomSheetBehavior.from(locations_bottom_layout)
        behavior.onBehaviorStateChangedListener = this
        mapFragmentTag = getString(R.string.map_fragment_tag)
        locationsViewModel.mutableCurrentState.observe(viewLifecycleOwner, Observer { value ->
            changeState(value.peek())
        })
        tab_strip.setTabIndicatorColorResource(R.color.colorAccent)
        tab_strip.setDrawFullUnderline(true)
        val adapter = LocationsFragmentAdapter(this, childFragmentManager)
        view_pager.adapter = adapter
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Page 0 maps to TAGS and any other page to TOURS, matching currentScreen(); the new
            // state carries no group, scene or tag.
            override fun onPageSelected(position: Int) {
                locationsViewModel.update(
                    CurrentState(
                        if (position == 0) CurrentScreen.TAGS else CurrentScreen.TOURS)
                )
            }
        })
        // Opens on the last page without animation; the listener is already registered, so a page
        // change here reaches onPageSelected.
        view_pager.setCurrentItem(adapter.count - 1, false)
        BottomSheetUtils.setupViewPager(view_pager)
        // The loading view is hidden on a later message, and not at all once the instance state is
        // saved.
        handler?.post {
            if (isStateSaved) {
                return@post
            }
            bottom_loading_view?.hide()
        }
        openBottomSheetIfNeeded()
    }

    override fun bottomSheetPeek(): View {
        return bottom_sheet_peek
    }

    override fun openBottomSheet() {
        val bottomLayout = view?.findViewById<LinearLayout?>(R.id.locations_bottom_layout)
        if (bottomLayout != null) {
            // Expands fully from any state, but only when the sheet's layout is found in the view.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun openBottomSheetIfNeeded() {
        val bottomLayout = view?.findViewById<LinearLayout?>(R.id.locations_bottom_layout)
        // Only a collapsed sheet is raised to half-expanded. The map is set to half size
        // in every case.
        if (bottomLayout != null) if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
        updateMapSize(MapSizeState.HALF_SIZE)
    }

    /**
     * Each selection pushes a new state that keeps the current tab and sets only the chosen field.
     */
    override fun onGroup(group: SceneGroup) {
        locationsViewModel.update(
            CurrentState(currentScreen(),
                group = group)
        )
    }

    override fun onScene(scene: Scene) {
        locationsViewModel.update(
            CurrentState(currentScreen(),
                scene = scene)
        )
    }

    override fun onTag(tag: SceneTag) {
        locationsViewModel.update(
            CurrentState(currentScreen(),
                tag = tag)
        )
    }

    override fun onExcursion(excursion: Excursion) {
    }

    /**
     * Ignored once the state is saved; otherwise handled like onScene.
     */
    override fun onSceneUpdated(scene: Scene) {
        if (isStateSaved) {
            return
        }
        locationsViewModel.update(CurrentState(currentScreen(),
            scene = scene))
    }

    override fun goBack() {
        // With nothing on the child back stack there is no parent level, so back does nothing.
        if (childFragmentManager.backStackEntryCount == 0) {
            return
        }
        locationsViewModel.toParentTour(currentScreen())
    }

    /**
     * Page 1 is TOURS; every other index, including 0, is TAGS.
     */
    override fun currentScreen(): CurrentScreen {
        return if (view_pager.currentItem == 1) {
            CurrentScreen.TOURS
        } else {
            CurrentScreen.TAGS
        }
    }

    /**
     * Read by LocationsBottomLocations.update to align its arguments; it may be null when the
     * model holds no state.
     */
    fun currentState(): CurrentState? {
        return locationsViewModel.topValue()
    }

    override fun isExcursion(): Boolean {
        return false
    }

    companion object {
        const val TAG = "LocationsFragment"

        fun instantiate(): LocationsFragment {
            return LocationsFragment()
        }
    }
}
