/*
 * Feeds a RecyclerView with a mixed list of SceneGroup and Scene items, and picks the group or
 * scene row layout from each item's runtime type. The list lives in the inherited data collection.
 * The constructor, setData and setScenes each refill it and then call reloadFavoritesAndSeen.
 * While binding, image URLs go through replaceForLocalThumb when WebServer reports it is started;
 * otherwise they are requested unchanged. Scene rows also show hotspot counts, a seen label and a
 * favorite toggle that calls back into the base adapter.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.component.inject
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.io.replaceForLocalThumb
import ru.zalrolio.android.guide.view.BaseLocationsAdapter
import ru.zalrolio.android.guide.view.fragment.locations.adapter.GroupsViewHolder
import ru.zalrolio.android.guide.view.fragment.locations.adapter.ScenesAdapterViewHolder
import ru.zalrolio.android.guide.view.widget.locations.MarkIndicator
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup

class AllLocationsAdapter() : BaseLocationsAdapter<Any>() {

    /**
     * Koin resolves this lazily on first access. The inject extension needs a KoinComponent
     * receiver, which this adapter gets through its base class.
     */
    private val repository: Repository by inject()

    /**
     * Fills the list with groups right away; a null list leaves it empty.
     */
    constructor(originalData: List<SceneGroup>?) : this() {
        initData(originalData)
    }

    override fun setData(data: List<Any>?) {
        super.setData(data)
        reloadFavoritesAndSeen()
    }

    /**
     * Replaces the contents with scenes only and returns this so the call can be chained; null
     * leaves the adapter empty.
     */
    fun setScenes(scenes: List<Scene>?): AllLocationsAdapter {
        data.clear()
        scenes?.forEach { data.add(it) }
        reloadFavoritesAndSeen()
        return this
    }

    private fun initData(originalData: List<SceneGroup>?) {
        data.clear()
        data.addAll(originalData.orEmpty())
        reloadFavoritesAndSeen()
    }

    /**
     * Any item that is neither a SceneGroup nor a Scene throws here, and that also stops
     * onBindViewHolder, which calls this method.
     */
    override fun getItemViewType(position: Int) = when (data[position]) {
        is SceneGroup -> AdapterType.GROUP.int
        is Scene -> AdapterType.SCENE.int
        else -> throw IllegalArgumentException("Unexpected adapter type")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        AdapterType.SCENE.int -> ScenesAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.locations_scenes_adapter,
                parent,
                false
            )
        )
        AdapterType.GROUP.int -> GroupsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.locations_groups_adapter,
                parent,
                false
            )
        )
        else -> throw IllegalArgumentException("Unexpected item type")
    }

    override fun onBindViewHolder(anyHolder: RecyclerView.ViewHolder, position: Int) {
        // Read once per bind, so the preview and all thumbnails of one row use the same URL
        // source.
        val serverStarted = WebServer.isServerStarted()
        when (getItemViewType(position)) {
            AdapterType.SCENE.int -> {
                val holder = anyHolder as ScenesAdapterViewHolder
                val item = data[position] as Scene

                holder.caption.text = item.title
                holder.preview.apply {
                    // A missing or blank preview clears the bitmap, so a recycled holder does not
                    // keep the previous row's image.
                    if (item.preview.isNullOrBlank())
                        setImageBitmap(null)
                    else {
                        if (serverStarted)
                            requestImage(replaceForLocalThumb(item.preview!!), this)
                        else
                            requestImage(item.preview!!, this)
                    }
                }
                holder.videosCounter.text = item.videoLinkHotspotsCount.toString()
                holder.photosCounter.text = item.imageHotspotsCount.toString()

                if (isSeen(item)) {
                    holder.isSeenMarker.setText(R.string.seen)
                } else {
                    holder.isSeenMarker.setText(R.string.not_seen)
                }

                holder.favoriteMarker.markSilently(isFavorite(item))

                // A fresh listener is attached on every bind and captures this row's scene, so a
                // recycled holder reports toggles for the item it now shows.
                holder.favoriteMarker.onMarkChangedListener = (object :
                    MarkIndicator.OnMarkChangedListener {
                    override fun onMarkChanged(marked: Boolean) {
                        if (marked) addToFavorites(item) else removeFromFavorites(item)
                    }
                })
            }
            AdapterType.GROUP.int -> {
                val holder = anyHolder as GroupsViewHolder
                val group = data[position] as SceneGroup

                holder.caption.text = group.title
                // Previews are shown only when there are enough to fill every image slot
                val count = if ((group.previews?.size ?: 0) >= holder.images.size)
                    // With 3 image slots, 5 previews give count 3, while 2 previews give count 0
                    // and every slot gets cleared.
                    holder.images.size
                else
                    0

                val urls = ArrayList<String>()
                for (i in 0 until count) {
                    // The !! holds because count is non-zero only when previews has at least
                    // images.size entries.
                    var url = group.previews!![i]
                    if (serverStarted)
                        url = replaceForLocalThumb(url)
                    urls.add(url)
                }

                // Slots past the end of urls are cleared; when count is 0, that is all of them.
                holder.images.forEachIndexed { i, image ->
                    if (urls.size > i)
                        requestImage(urls[i], image)
                    else
                        image.setImageBitmap(null)
                }
            }
            else -> IllegalArgumentException("Unexpected item type")
        }
    }

    /**
     * These int values are the view types that getItemViewType returns and onCreateViewHolder
     * matches on.
     */
    private enum class AdapterType(val int: Int) {
        SCENE(0),
        GROUP(1)
    }
}
