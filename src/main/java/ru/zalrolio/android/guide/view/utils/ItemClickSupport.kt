/*
 * Turns taps on RecyclerView rows into position-based callbacks to one listener that the caller
 * sets.
 */
package ru.zalrolio.android.guide.view.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports taps on the rows of a RecyclerView: each attached row gets a click listener that looks
 * up its adapter position.
 */
class ItemClickSupport(private val recyclerView: RecyclerView) {

    private var onItemClickListener: OnItemClickListener? = null

    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildAdapterPosition(v)
        // NO_POSITION comes back for a row that is being removed or is not yet laid out under new
        // data; such taps are dropped rather than reported with a stale index.
        if (position != RecyclerView.NO_POSITION) {
            onItemClickListener?.onItemClicked(recyclerView, position, v)
        }
    }

    init {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Set on every attach because rows are recycled; it replaces any click listener
                // the adapter put on the row's root view.
                view.setOnClickListener(onClickListener)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        // Until a listener is set, taps are dropped; a later call replaces the earlier listener.
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }
}
