/*
 * Holds the views of one excursion row, looked up once when the holder is built so that an adapter
 * can bind a row without searching the layout again.
 */
package ru.zalrolio.android.guide.view.fragment.excursion

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import ru.zalrolio.android.guide.R

class ExcursionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The three preview slots are kept in a fixed order, so an adapter can fill them by index 0 to
     * 2.
     */
    val images: List<ImageView> = listOf(
            view.findViewById<AppCompatImageView>(R.id.excursion_adapter_preview_1),
            view.findViewById<AppCompatImageView>(R.id.excursion_adapter_preview_2),
            view.findViewById<AppCompatImageView>(R.id.excursion_adapter_preview_3)
    )

    val imagesCount = view.findViewById<TextView>(R.id.excursion_adapter_images_count)

    val caption = view.findViewById<TextView>(R.id.excursion_adapter_caption)

    val time = view.findViewById<TextView>(R.id.excursion_adapter_time)

}
