/*
 * Binds excursions to list rows: each row shows the short description, a line joining distance and
 * time, a count of scene previews and as many preview images as the holder has image views. The
 * list lives in the inherited data. initData refills it when the adapter is built and on
 * setExcursions, then reloads favourite and seen marks, and binding reads the list by position.
 */
package ru.zalrolio.android.guide.view.fragment.excursion

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.LinkedList
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.io.replaceForLocalThumb
import ru.zalrolio.android.guide.view.BaseLocationsAdapter
import ru.zalrolio.android.guide.webserver.WebServer
import ru.zalrolio.android.network.data.excursion.Excursion

class AllExcursionsAdapter(originalData: List<Excursion>?) : BaseLocationsAdapter<Excursion>() {

  init {
    initData(originalData)
  }

  fun setExcursions(excursions: List<Excursion>?): AllExcursionsAdapter = apply { initData(excursions) }

  private fun initData(originalData: List<Excursion>?) {
    data.clear()
    originalData?.forEach { data.add(it) }

    reloadFavoritesAndSeen()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.all_excursions_adapter, parent, false)
    return ExcursionsViewHolder(view)
  }

  override fun onBindViewHolder(anyHolder: RecyclerView.ViewHolder, position: Int) {
    val holder = anyHolder as ExcursionsViewHolder

    val excursion = data[position]
    holder.caption.text = excursion.short_description

    val time = excursion.time
    val distance = excursion.distance
    // When either part is null or blank, only the present parts are joined: distance "2 km" with
    // time null gives "2 km", and a blank distance with time "1 h" gives "1 h", since no separator
    // follows blank text.
    if (time.isNullOrBlank() || distance.isNullOrBlank()) {
      val sb = StringBuilder()
      if (excursion.distance != null) {
        sb.append(excursion.distance)
      }
      if (excursion.time != null) {
        if (sb.isNotBlank()) {
          sb.append(", ")
        }
        sb.append(excursion.time)
      }
      holder.time.text = sb
    } else {
      holder.time.text = distance + ", " + excursion.time
    }

    val scenes = excursion.scenes

    if (scenes.isNullOrEmpty()) {
      holder.imagesCount.text = "0"
      // Clears every image view, as a recycled holder may still show another excursion's images.
      holder.images.forEach { it.setImageBitmap(null) }
    } else {
      val maxImages = holder.images.size
      val imagesForExcursion = LinkedList<String>()
      val isServerStarted = WebServer.isServerStarted()

      var imagesCount = 0
      for (scene in scenes) {
        val preview = scene.preview
        if (!preview.isNullOrBlank()) {
          // Counts every scene with a non-blank preview, even those beyond the number of image
          // slots.
          imagesCount++

          if (imagesForExcursion.size < maxImages) {
            // While the local web server runs, each preview goes through replaceForLocalThumb;
            // otherwise the preview string is used as is.
            val imageUrl = if (isServerStarted) {
              replaceForLocalThumb(preview)
            } else {
              preview
            }
            imagesForExcursion.add(imageUrl)
          }
        }
      }
      // Reversed so the last kept preview fills the first slot: with three slots and previews a,
      // b, c, d, the count shows 4 and the slots get c, b, a.
      imagesForExcursion.reverse()
      holder.imagesCount.text = imagesCount.toString()
      for (i in 0 until maxImages) {
        if (imagesForExcursion.size > i) {
          requestImage(imagesForExcursion[i], holder.images[i])
        } else {
          // Slots with no preview are cleared, so a recycled holder keeps no stale image.
          holder.images[i].setImageBitmap(null)
        }
      }
    }
  }
}
