/*
 * Hosts the excursions screen: a map with a bottom sheet whose child ExcursionsBottomFragment
 * lists the excursions. While resumed, the fragment observes excursionsData and forwards each new
 * list to that child. Choosing a group, excursion, scene or tag pushes a new CurrentState into
 * locationsViewModel, and the top of its state stack is applied through changeState. The chosen
 * excursion's id is kept in the arguments, so refreshMap can find that excursion again when it
 * redraws the scenes on the map.
 */
package ru.zalrolio.android.guide.view.fragment.excursion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Stack
import org.koin.android.ext.android.inject
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.ExcursionsData
import ru.zalrolio.android.guide.view.fragment.BaseLocationsFragment
import ru.zalrolio.android.guide.view.fragment.locations.CurrentScreen
import ru.zalrolio.android.guide.view.fragment.locations.CurrentState
import ru.zalrolio.android.guide.view.utils.CustomBottomSheetBehavior
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

class ExcursionsFragment : BaseLocationsFragment(), Observer<List<Excursion>> {

  private val excursionsData: ExcursionsData by inject()

  /**
   * Posted and guarded, so the child is touched only while this fragment is added and its state is
   * unsaved; a missing child is skipped.
   */
  override fun onChanged(items: List<Excursion>) {
    handler?.post {
      if (!isStateSaved && isAdded) {
        (childFragmentManager.findFragmentByTag(getString(R.string.excursions_fragment_tag)) as ExcursionsBottomFragment?)
          ?.setData(items)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_excursions, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    locationsViewModel.mutableCurrentState.observe(viewLifecycleOwner, object : Observer<Stack<CurrentState>> {
      override fun onChanged(stack: Stack<CurrentState>) {
        changeState(stack.peek())
      }
    })
  }

  override fun onResume() {
    super.onResume()
    // Observing only from onResume to onPause means lists are forwarded to the child only while
    // this fragment is resumed.
    excursionsData.observe(this, this)
  }

  override fun onPause() {
    excursionsData.removeObserver(this)
    super.onPause()
  }

  override fun currentScreen(): CurrentScreen = CurrentScreen.EXCURSIONS

  override fun isExcursion() = true

  private fun setCurrentExcursion(excursion: Excursion) {
    arguments?.putInt("currentExcursion", excursion.id)
  }

  /**
   * Bundle.getInt gives 0 for a missing key, so -1 appears only when there are no arguments.
   */
  private fun currentExcursion(): Int = arguments?.getInt("currentExcursion") ?: -1

  override val containerId: Int = R.id.excursions_bottom_fragment_holder

  /**
   * May be called only while the view exists, since view is asserted non-null.
   */
  override fun bottomSheetPeek(): View = view!!.findViewById<FrameLayout>(R.id.bottom_sheet_peek)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    mapFragmentTag = getString(R.string.map_fragment_tag)

    val behavior = CustomBottomSheetBehavior.from(view.findViewById<LinearLayout>(R.id.excursions_bottom_layout))
    behavior.also {
      this.behavior = it
      it.onBehaviorStateChangedListener = this
      // из свёрнутого состояния открываем панель наполовину
      if (it.state == BottomSheetBehavior.STATE_COLLAPSED) {
        it.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        // The map shrinks to match the half-open sheet.
        updateMapSize(MapSizeState.HALF_SIZE)
      }
    }
  }

  override fun openBottomSheet() {
    // The sheet is expanded only when its layout is found in the current view; requireView throws
    // when there is no view.
    if (requireView().findViewById<LinearLayout?>(R.id.excursions_bottom_layout) != null) {
      behavior.also {
        it.state = BottomSheetBehavior.STATE_EXPANDED
      }
    }
  }

  override fun onGroup(group: SceneGroup) {
    locationsViewModel.update(CurrentState(currentScreen(), group = group))
  }

  override fun onExcursion(excursion: Excursion) {
    setCurrentExcursion(excursion)
    locationsViewModel.update(CurrentState(currentScreen(), excursion = excursion))
  }

  override fun onScene(scene: Scene) {
    locationsViewModel.update(CurrentState(currentScreen(), scene = scene))
  }

  override fun refreshMap(scene: Scene?) {
    val excursionId = currentExcursion()
    // The excursion that owns the scene is used first. Without one, the last chosen excursion is
    // looked up by its stored id in the current list, and its scenes are drawn with lines and with
    // useAllPoints off.
    val excursion = repository.excursion(scene)
      ?: excursionsData.value?.find { it.id == excursionId }

    requestUpdateMap(excursion?.scenes, scene, useAllPoints = false, useLines = true)
  }

  override fun onSceneUpdated(scene: Scene) {
    // Scene updates that arrive after the state is saved are dropped instead of reaching the view
    // model.
    if (isStateSaved) {
      return
    }
    locationsViewModel.update(CurrentState(currentScreen(), scene = scene))
  }

  override fun onTag(tag: SceneTag) {
    locationsViewModel.update(CurrentState(currentScreen(), tag = tag))
  }

  override fun goBack() {
    // With more than one entry, the map is redrawn for the current excursion with no scene
    // selected. With exactly one, the pop returns to the root, so the map is cleared and sent to
    // its default view. With none, the pop does nothing.
    if (childFragmentManager.backStackEntryCount > 1) {
      refreshMap(null)
    } else if (childFragmentManager.backStackEntryCount == 1) {
      cleanMap()
      findMapFragment()?.also { mapFragment -> mapFragment.goToDefault() }
    }
    childFragmentManager.popBackStackImmediate()
  }

  companion object {
    const val TAG = "ExcursionsFragment"

    /**
     * Gives the fragment an empty Bundle, so setCurrentExcursion has arguments to write into;
     * without them the id would be lost and currentExcursion would return -1.
     */
    fun instantiate(): ExcursionsFragment = ExcursionsFragment().apply {
      arguments = Bundle()
    }
  }
}
