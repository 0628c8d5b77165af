/*
 * A toggleable view whose marked flag is exposed to drawables as the custom state_marked state, so
 * a state-list background can show it. A click flips the flag through mark, which refreshes the
 * drawable state and notifies the listener. markSilently does the same without notifying. The flag
 * is kept across a saved and restored state through a Bundle.
 */
package ru.zalrolio.android.guide.view.widget.locations

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import ru.zalrolio.android.guide.R

class MarkIndicator @JvmOverloads constructor(context: Context,
													 attrs: AttributeSet? = null,
													 defStyleAttr: Int = 0,
													 defStyleRes: Int = 0)
	: View(context, attrs, defStyleAttr, defStyleRes) {
	var onMarkChangedListener: OnMarkChangedListener? = null
	private var isMarked = false

	init {
		// The starting flag comes from index 0 of the MarkIndicator styleable and defaults to
		// unmarked.
		val array = context.obtainStyledAttributes(attrs, R.styleable.MarkIndicator)
		isMarked = array.getBoolean(0, false)
		array.recycle()
		
		setOnClickListener { mark(!isMarked) }
	}
	
	override fun onCreateDrawableState(extraSpace: Int): IntArray {
		// One extra slot is reserved so mergeDrawableStates has room for state_marked. The
		// refreshDrawableState calls in mark and markSilently lead back to this method.
		val drawableState = super.onCreateDrawableState(extraSpace + 1)
		if (isMarked) {
			View.mergeDrawableStates(drawableState, intArrayOf(R.attr.state_marked))
		}
		
		return drawableState
	}
	
	fun mark(marked: Boolean) {
		isMarked = marked;
		refreshDrawableState()
		onMarkChangedListener?.onMarkChanged(marked)
	}
	
	fun markSilently(marked: Boolean) {
		isMarked = marked;
		refreshDrawableState()
	}

	override fun onSaveInstanceState(): Parcelable {
		val bundle = Bundle()
		bundle.putParcelable("superState", super.onSaveInstanceState())
		bundle.putInt("isMarked", if (isMarked) 1 else 0)
		return bundle
	}

	override fun onRestoreInstanceState(state: Parcelable?) {
		var restoredState = state
		if (restoredState is Bundle) {
			// Restoring goes through mark, so the listener fires. The inner super state is
			// unwrapped because the base View expects its own saved state, not the Bundle.
			mark(restoredState.getInt("isMarked") != 0)
			restoredState = restoredState.getParcelable("superState")
		}
		super.onRestoreInstanceState(restoredState)
	}

	interface OnMarkChangedListener {
		fun onMarkChanged(marked: Boolean)
	}
}
