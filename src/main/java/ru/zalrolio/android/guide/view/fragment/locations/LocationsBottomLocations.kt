/*
 * Shows a list of scene groups and scenes for one group, tag or excursion, or for none, inside a
 * parent scenes fragment. The selection travels in the fragment arguments under GROUP, EXCURSION
 * and TAG, which the instantiate factories set. update() reads these arguments and, when the
 * parent is a LocationsFragment, replaces them with that parent's current state. It then loads the
 * matching groups and scenes from the repository and hands the sorted result to the adapter. Taps
 * on rows go back to the parent as onScene or onGroup, and update() skips its work once the
 * fragment's state is saved.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.locations_bottom_panel_locations.*
import kotlinx.android.synthetic.main.locations_bottom_panel_locations.view.*
import org.koin.android.ext.android.inject
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.ScenesFragment
import ru.zalrolio.android.guide.view.utils.ItemClickSupport
import ru.zalrolio.android.guide.view.utils.sortData
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

class LocationsBottomLocations : BaseFragment() {

    private val repository: Repository by inject()
    /**
     * Created empty in onViewCreated and filled by update(), so it is null until the view exists.
     */
    private var adapter: AllLocationsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.locations_bottom_panel_locations,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tablets get a two-column grid and other devices a single-column list, chosen by the
        // is_tablet boolean resource.
        if (resources.getBoolean(R.bool.is_tablet)) {
            view.all_locations_recycler_view.layoutManager = GridLayoutManager(context, 2)
        } else {
            view.all_locations_recycler_view.layoutManager = LinearLayoutManager(activity)
        }
        // Arguments must be non-null, which every instantiate factory ensures; a missing key reads
        // as null.
        val group = arguments!!.getSerializable(GROUP) as SceneGroup?
        val tag = arguments!!.getSerializable(TAG) as SceneTag?
        val excursion = arguments!!.getSerializable(EXCURSION) as Excursion?
        if (tag == null && group == null && excursion == null) {
            // With no group, tag or excursion the list is the top level, so the toolbar with its
            // title and back button is hidden.
            view.locations_toolbar_wrapper.visibility = View.GONE
        } else {
            view.locations_toolbar_wrapper.visibility = View.VISIBLE
            // The title comes first from the group, then the tag, then the excursion; for example,
            // a bundle holding only a tag shows the tag's title.
            val text = group?.title ?: tag?.title ?: excursion?.title
            locations_toolbar_text.text = text
            locations_toolbar_back.setOnClickListener {
                // Back is handed to the parent fragment; with no parent the tap does nothing.
                val fragment = parentFragment as ScenesFragment?
                fragment?.goBack()
            }
        }
        ItemClickSupport(all_locations_recycler_view)
            .setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                    val adapter = recyclerView.adapter
                    // The clicked row is looked up in the adapter's data by position, and rows
                    // that are neither a Scene nor a SceneGroup are ignored.
                    val data = (adapter as AllLocationsAdapter?)?.data?.get(position)
                    if (data is Scene) {
                        val fragment = parentFragment as ScenesFragment?
                        fragment?.onScene(data)
                    } else if (data is SceneGroup) {
                        val fragment = parentFragment as ScenesFragment?
                        fragment?.onGroup(data)
                    }
                }
            })
        // The adapter starts with no data, and update() fills it once its posted work runs.
        adapter = AllLocationsAdapter(null)
        view.all_locations_recycler_view.adapter = adapter
        update()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list on each resume, then posts a refresh of favourite and seen marks on
        // whichever adapter the recycler view holds when the post runs.
        update()
        handler?.post {
            (view?.findViewById<RecyclerView>(R.id.all_locations_recycler_view)
                ?.adapter as AllLocationsAdapter?)
                ?.reloadFavoritesAndSeen()
        }
    }

    private fun update() {
        // Nothing is posted once the instance state has been saved.
        if (isStateSaved) {
            return
        }
        // Runs later on the handler; if there is no handler, nothing is loaded.
        handler?.post {
            var group: SceneGroup? = arguments!!.getSerializable(GROUP) as SceneGroup?
            var excursion: Excursion? = arguments!!.getSerializable(EXCURSION) as Excursion?
            var tag: SceneTag? = arguments!!.getSerializable(TAG) as SceneTag?
            // Scroll to top when the parent's state differs from the stored arguments
            val goToTop = parentFragment.let {
                // The comparison uses group name, excursion id and tag name. The also block then
                // runs whatever the result and copies the parent's state into the locals and the
                // arguments, so a null state clears all three. With any other parent, && stops
                // early, goToTop is false and the arguments stay as they were.
                it is LocationsFragment && it.currentState().let { state ->
                    (group?.name != state?.group?.name ||
                            excursion?.id != state?.excursion?.id ||
                            tag?.name != state?.tag?.name).also {
                        group = state?.group
                        excursion = state?.excursion
                        tag = state?.tag
                        // Storing the new values means the next update compares against them, so
                        // the list scrolls to the top only on a real change.
                        arguments?.putSerializable(
                            GROUP, group)
                        arguments?.putSerializable(
                            EXCURSION, excursion)
                        arguments?.putSerializable(
                            TAG, tag)
                    }
                }
            }
            // Child groups are listed only when browsing by group or at the top level, where
            // getGroups receives a null group; a tag or excursion shows scenes alone.
            val groups =
                if (excursion == null && tag == null) repository.getGroups(group) else emptyList()
            // Scenes come from the first source present: the group, then the tag, then the
            // excursion's own list, else an empty list. For example, when both a group and a tag
            // are set, the group's scenes are shown.
            val scenes = (group
                ?.let { repository.getScenes(it) }
                    ?: tag
                    ?.let { repository.getScenes(it) }
                    ?: excursion?.scenes
                    ?: emptyList())
            val data = sortData(
                groups,
                scenes
            )
            adapter?.setData(data)
            // The scroll follows setData, so position 0 is the first row of the new data.
            if (goToTop) view
                ?.findViewById<RecyclerView>(
                    R.id.all_locations_recycler_view)
                ?.scrollToPosition(0)
        }
    }

    companion object {
        private const val GROUP = "GROUP"
        private const val EXCURSION = "EXCURSION"
        const val TAG = "TAG"

        /**
         * Empty arguments mean the top-level list; a bundle is still set because onViewCreated and
         * update dereference arguments with !!.
         */
        fun instantiate(): LocationsBottomLocations {
            val fragment = LocationsBottomLocations()
            fragment.arguments = Bundle()
            return fragment
        }

        fun instantiate(group: SceneGroup?): LocationsBottomLocations {
            val fragment = LocationsBottomLocations()
            val bundle = Bundle()
            bundle.putSerializable(GROUP, group)
            fragment.arguments = bundle
            return fragment
        }

        fun instantiate(excursion: Excursion?): LocationsBottomLocations {
            val fragment = LocationsBottomLocations()
            val bundle = Bundle()
            bundle.putSerializable(EXCURSION, excursion)
            fragment.arguments = bundle
            return fragment
        }

        fun instantiate(tag: SceneTag): LocationsBottomLocations {
            val fragment = LocationsBottomLocations()
            val bundle = Bundle()
            bundle.putSerializable(TAG, tag)
            fragment.arguments = bundle
            return fragment
        }
    }

}
