/*
 * Base RecyclerView adapter for location lists that also tracks which scenes are favorites or
 * seen, keyed by scene name. reloadFavoritesAndSeen fills both name lists from DBHelper. Each list
 * is guarded by locking on the list itself. Subclasses query them through isFavorite and isSeen.
 */
package ru.zalrolio.android.guide.view

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import ru.zalrolio.android.guide.db.DBHelper
import ru.zalrolio.android.guide.util.coroutines.handled
import ru.zalrolio.android.network.data.scene.Scene

abstract class BaseLocationsAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {
    /**
     * Koin resolves this only on the first use of dbHelper.
     */
    private val dbHelperLazy = getKoin().inject<DBHelper>()
    private val dbHelper get() = dbHelperLazy.value

    val data = LinkedList<T>()

    internal val favoritesIds = LinkedList<String>()
    internal val seenIds = LinkedList<String>()

    /**
     * Reads both lists from the database in a coroutine and swaps each one in under its own lock.
     * It then redraws all rows on the main thread, since adapter notifications must run there.
     */
    fun reloadFavoritesAndSeen() {
        GlobalScope.handled {
            val favorites = dbHelper.getScenesFromFavoritesSync()
            val seen = dbHelper.getScenesFromSeenSync()

            synchronized(favoritesIds) {
                favoritesIds.clear()
                favoritesIds.addAll(favorites)
            }

            synchronized(seenIds) {
                seenIds.clear()
                seenIds.addAll(seen)
            }

            withContext(Dispatchers.Main) {
                this@BaseLocationsAdapter.notifyDataSetChanged()
            }
        }
    }

    fun addToFavorites(scene: Scene) {
        // Scenes without a name are ignored. The in-memory list and the database change together
        // while the lock is held.
        scene.name?.let { name ->
            synchronized(favoritesIds) {
                favoritesIds.add(name)
                dbHelper.addSceneToFavorites(name)
            }
        }
    }

    fun removeFromFavorites(scene: Scene) {
        scene.name?.let { name ->
            synchronized(favoritesIds) {
                favoritesIds.remove(name)
                dbHelper.removeSceneFromFavorites(name)
            }
        }
    }

    /**
     * A null name counts as not favorite, and contains scans the linked list one element at a
     * time.
     */
    protected fun isFavorite(scene: Scene) = scene.name?.let { synchronized(favoritesIds) { favoritesIds.contains(it) } } ?: false

    protected fun isSeen(scene: Scene) = scene.name?.let { synchronized(seenIds) { seenIds.contains(it) } } ?: false

    override fun getItemCount() = data.size

    protected fun requestImage(url: String, imageView: ImageView) {
        Glide.with(imageView).load(url).circleCrop().into(imageView)
    }

    /**
     * This does not notify the adapter. Passing null leaves the list empty.
     */
    open fun setData(data: List<T>?) {
        this.data.clear()
        data?.let(this.data::addAll)
    }
}
