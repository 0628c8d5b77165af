/*
 * Shows the user's favorite scenes as a vertical list, or as a two-column grid on tablets. While
 * the fragment is resumed it observes scenesData. Each list it receives is filtered off the main
 * thread against the favorite names read from dbHelper, and the result is handed to the adapter on
 * the main dispatcher. Clicking a scene that has a non-blank photo tour link opens it as a child
 * fragment. Changes to the child back stack, returning to the fragment and going back all queue a
 * reload of the adapter's favorite and seen marks.
 */
package ru.zalrolio.android.guide.view.fragment.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.LinkedList

import kotlinx.android.synthetic.main.fragment_favorites.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.ScenesFragment
import ru.zalrolio.android.guide.view.fragment.locations.AllLocationsAdapter
import ru.zalrolio.android.guide.view.fragment.locations.WebTourFragment
import ru.zalrolio.android.guide.view.utils.ItemClickSupport
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

class FavoritesFragment : BaseFragment(), Observer<List<Scene>>,
        ScenesFragment, FragmentManager.OnBackStackChangedListener {

    companion object {
        const val TAG = "FavoritesFragment"

        fun instantiate(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    private val scenesData: ScenesData by inject()
    private val dbHelper: DBHelper by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The is_tablet resource flag is the only thing that picks the two-column grid over the
        // list.
        if (resources.getBoolean(R.bool.is_tablet)) {
            view.all_favorites_recycler_view.layoutManager = GridLayoutManager(context, 2)
        } else {
            view.all_favorites_recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        val adapter = AllLocationsAdapter()
        view.all_favorites_recycler_view.adapter = adapter
        // Each clicked row is cast to Scene, and rows whose photoTourLink is null or blank are
        // ignored.
        ItemClickSupport(view.all_favorites_recycler_view).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                val scene = adapter.data[position] as Scene
                val photoTourLink = scene.photoTourLink
                if (photoTourLink == null || photoTourLink.isBlank()) {
                    return
                }
                onScene(scene)
            }
        })

        // Registered here and removed in onDestroyView, so the listener lives only as long as the
        // fragment's view.
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    /**
     * Called only between onResume and onPause, because that is where the observer is added and
     * removed.
     */
    override fun onChanged(scenes: List<Scene>?) {
        initWithData(scenes)
    }

    /**
     * The reload is posted through handler, and nothing happens if handler is null. The view or
     * adapter may be gone by the time it runs, hence the null-safe chain.
     */
    override fun onBackStackChanged() {
        handler?.post {
            (view?.all_favorites_recycler_view?.adapter as AllLocationsAdapter?)?.reloadFavoritesAndSeen()
        }
    }

    override fun onDestroyView() {
        childFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroyView()
    }

    override fun isExcursion(): Boolean {
        return false
    }

    override fun onScene(scene: Scene) {
        // The tag "WebTourFragment" is the same one changeVrState later uses to find the open
        // tour.
        navManager?.showScene(childFragmentManager, scene, "WebTourFragment", R.id.favorites_fragment_holder)
    }

    override fun onSceneUpdated(scene: Scene) {
        // no need for implementation in this Fragment
    }

    override fun onExcursion(excursion: Excursion) {}

    override fun onTag(tag: SceneTag) { }

    override fun onGroup(group: SceneGroup) { }

    override fun onResume() {
        super.onResume()
        scenesData.observe(this, this)

        handler?.post {
            (view?.all_favorites_recycler_view?.adapter as AllLocationsAdapter?)?.reloadFavoritesAndSeen()
        }
    }

    override fun onPause() {
        scenesData.removeObserver(this)
        super.onPause()
    }

    private fun initWithData(scenes: List<Scene>?) {
        handler?.post {
            // Skips the update when the fragment's state is already saved or it is detached, since
            // the adapter cannot be updated safely then.
            if (isStateSaved || !isAdded) {
                return@post
            }
            GlobalScope.handled {
                val locations = dbHelper.getScenesFromFavoritesSync()
                // With no favorites at all, the adapter is cleared with null instead of filtering.
                if (locations.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        (view?.all_favorites_recycler_view?.adapter as AllLocationsAdapter?)?.setScenes(null)
                    }
                } else {
                    // Keeps only named scenes whose name is among the favorites. For example,
                    // scenes A, B and C with favorites {B} give [B], and a null scenes list gives
                    // an empty list.
                    val scenesFiltered = scenes?.filter {
                        it.name != null && locations.contains(it.name!!)
                    } ?: LinkedList()
                    // Adapter changes go back to the main dispatcher, because the database read
                    // and filtering above run in the background block.
                    withContext(Dispatchers.Main) {
                        (view?.all_favorites_recycler_view?.adapter as AllLocationsAdapter?)?.setScenes(scenesFiltered)
                    }
                }
            }
        }
    }

    private fun refreshMarks() {
        handler?.post {
            (view?.all_favorites_recycler_view?.adapter as AllLocationsAdapter?)?.reloadFavoritesAndSeen()
        }
    }

    /**
     * The pop is synchronous and is followed by a posted mark refresh. onBackStackChanged also
     * posts one, so the reload can run twice.
     */
    override fun goBack() {
        childFragmentManager.popBackStackImmediate()

        refreshMarks()
    }

    /**
     * Does nothing unless the fragment is added, visible and not state-saved. Otherwise the state
     * goes to MainActivity and to the tour opened under the "WebTourFragment" tag, if one exists.
     */
    override fun changeVrState(opened: Boolean) {
        if (isStateSaved || !isAdded || !isVisible) {
            return
        }
        (activity as MainActivity?)?.changeVrState(opened)

        val fragment = childFragmentManager.findFragmentByTag("WebTourFragment") as WebTourFragment?
        fragment?.onVrOpened(opened)
    }

}
