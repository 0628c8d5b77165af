/*
 * Holds the views of one group row, a caption and three preview images, looked up once when the
 * holder is made so binding does not search the view tree again.
 */
package ru.zalrolio.android.guide.view.fragment.locations.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import ru.zalrolio.android.guide.R

/**
 * Index i of images is preview_(i+1).
 */
class GroupsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val caption = view.findViewById<TextView>(R.id.locations_groups_adapter_caption)

    /**
     * The list has exactly three entries in layout order, so indexing past 2 throws.
     */
    val images: List<ImageView> = listOf(
            view.findViewById<AppCompatImageView>(R.id.locations_groups_adapter_preview_1),
            view.findViewById<AppCompatImageView>(R.id.locations_groups_adapter_preview_2),
            view.findViewById<AppCompatImageView>(R.id.locations_groups_adapter_preview_3)
    )
}
