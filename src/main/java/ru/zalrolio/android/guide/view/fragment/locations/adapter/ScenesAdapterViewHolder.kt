/*
 * Holds the views of one scene row, looked up once when the holder is created so that binding only
 * sets values.
 */
package ru.zalrolio.android.guide.view.fragment.locations.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.widget.locations.MarkIndicator

class ScenesAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val caption = view.findViewById<TextView>(R.id.locations_scenes_adapter_caption)

    val preview = view.findViewById<ImageView>(R.id.locations_scenes_adapter_preview)

    val videosCounter = view.findViewById<TextView>(R.id.locations_scenes_adapter_videos_count)

    val photosCounter = view.findViewById<TextView>(R.id.locations_scenes_adapter_photos_count)

    val isSeenMarker = view.findViewById<TextView>(R.id.locations_scenes_adapter_seen)

    /**
     * Unlike the other fields, this one is typed as the app's MarkIndicator widget, so the row
     * layout must use that class under this id or the cast fails when the holder is made.
     */
    val favoriteMarker = view.findViewById<MarkIndicator>(R.id.locations_scenes_adapter_favorite)
}
