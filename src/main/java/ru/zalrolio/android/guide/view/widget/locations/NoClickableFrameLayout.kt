/*
 * A frame that swallows all input. It intercepts every touch, so its children never receive one,
 * and it consumes touches, drags, clicks and long clicks without acting on them.
 */
package ru.zalrolio.android.guide.view.widget.locations

import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.widget.FrameLayout

class NoClickableFrameLayout @JvmOverloads constructor(context: Context,
													   attrs: AttributeSet? = null,
													   defStyleAttr: Int = 0,
													   defStyleRes: Int = 0)
	: FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
	init {
		isClickable = true;
		isFocusable = true;
	}

	override fun onDragEvent(event: DragEvent?): Boolean {
		return true
	}

	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		return true
	}

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		return true
	}

	/**
	 * Returning true without calling super means click listeners set on this view never run.
	 */
	override fun performClick(): Boolean {
		return true
	}

	override fun performLongClick(): Boolean {
		return true
	}
}
