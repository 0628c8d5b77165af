/*
 * Shows one button for each distinct scene tag and passes taps on a button to the parent fragment.
 * The fragment observes scenesData only while it is resumed. Each change posts a rebuild through
 * handler, which regroups the scenes with prepareData, adds one button per group to the
 * TagsCloudView and then calls the cloud's inflate in a later post.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import java.util.LinkedList
import org.koin.android.ext.android.inject
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.ScenesData
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.ScenesFragment
import ru.zalrolio.android.guide.view.widget.locations.TagsCloudView
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneTag

class LocationsBottomCategories : BaseFragment(), Observer<List<Scene>> {
    companion object {
        fun instantiate(): LocationsBottomCategories {
            return LocationsBottomCategories()
        }
    }

    private val scenesData: ScenesData by inject()
    /**
     * Keys are the first-seen positions of the tags, starting at 0. Each value pairs a tag with
     * the scenes that carry it.
     */
    internal val taggedGroups = SparseArray<Pair<SceneTag, MutableList<Scene>>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.locations_bottom_panel_categories, container, false)
    }

    override fun onResume() {
        super.onResume()
        scenesData.observe(this, this)
    }

    override fun onPause() {
        // Removing the observer here means no rebuild is queued while the fragment is paused.
        scenesData.removeObserver(this)
        super.onPause()
    }

    override fun onChanged(t: List<Scene>?) {
        initData()
    }

    private fun initData() {
        // After the state is saved, the change is dropped, and nothing is rebuilt until another
        // change arrives.
        if (isStateSaved) {
            return
        }
        handler?.post {
            // The view can be destroyed between posting this block and running it.
            if (view == null) {
                return@post
            }
            // Clearing the old buttons first keeps one button per tag when several changes arrive.
            view?.findViewById<TagsCloudView>(R.id.tags_cloud)?.removeAllViews()
            prepareData()

            val inflater = LayoutInflater.from(context)
            for (i in 0 until taggedGroups.size()) {
                val taggedPair = taggedGroups.valueAt(i)

                val button = inflater.inflate(R.layout.button_categories_cloud, null) as Button
                button.text = taggedPair.first.title
                button.setOnClickListener {
                    onTagClicked(taggedPair.first)
                }

                view?.findViewById<TagsCloudView>(R.id.tags_cloud)?.addView(
                    button,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    resources.getDimension(R.dimen.button_category_height).toInt()
                )
            }

            // Posting to the cloud runs its inflate only after all the buttons above have been
            // added.
            view?.findViewById<TagsCloudView>(R.id.tags_cloud)?.post {
                view?.findViewById<TagsCloudView>(R.id.tags_cloud)?.inflate()
            }
        }
    }

    // Groups scenes by tag; each tag is keyed by the order in which it was first seen.
    internal fun prepareData() {
        taggedGroups.clear()
        val tags = LinkedList<SceneTag>()
        // A null scene list leaves taggedGroups empty, so the cloud shows no buttons.
        scenesData.value?.forEach { scene ->
            scene.sceneTags?.forEach { sceneTag ->
                val index = tags.indexOf(sceneTag)
                val taggedPair = if (index < 0) {
                    val pair = Pair(sceneTag, LinkedList<Scene>())
                    tags.add(sceneTag)
                    // For scenes A[t1,t2] and B[t2,t3], the groups become 0:(t1,[A]), 1:(t2,[A,B])
                    // and 2:(t3,[B]). Keys only grow, so append keeps the array ordered.
                    taggedGroups.append(tags.lastIndex, pair)
                    pair
                } else {
                    taggedGroups.get(index)
                }
                taggedPair.second.add(scene)
            }
        }
    }

    /**
     * With no parent fragment, the tap does nothing.
     */
    internal fun onTagClicked(tag: SceneTag) {
        (parentFragment as ScenesFragment?)?.onTag(tag)
    }
}
