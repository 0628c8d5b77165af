/*
 * Lays out its children as a centered, wrapping cloud of tags by computing FrameLayout margins
 * instead of positioning them in onLayout. inflate must run after the children and this view have
 * been measured. It groups children into numbered lines, places each line below the tallest tag of
 * the line before it, centers each line horizontally and writes the margins into each child's
 * layout params.
 */
package ru.zalrolio.android.guide.view.widget.locations

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.LinkedList
import java.util.TreeMap
import ru.zalrolio.android.guide.R

class TagsCloudView @JvmOverloads constructor(context: Context,
											  attrs: AttributeSet? = null,
											  defStyleAttr: Int = 0,
											  defStyleRes: Int = 0)
	: FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
	/**
	 * Maps a line index to that line's tags in left-to-right order. The sorted keys make the
	 * vertical pass walk the lines from top to bottom.
	 */
	private val lines = TreeMap<Int, LinkedList<ViewSize>>()
	private data class ViewSize(
			val view: View,
			var marginTop: Int,
			var marginLeft: Int,
			var marginRight: Int)

	fun inflate() {
		val screenWidth = measuredWidth
		val tagHorizontalMargin: Int = context.resources.getDimension(R.dimen.locations_cloud_tag_margin_horizontal).toInt()

		lines.clear();
		var needUpdate = true
		var currentLine = 0

		for (index in 0 until childCount) {
			val tagView = getChildAt(index)
			var currentLineList = getLine(currentLine)

			var widestElementWidth = 0
			for (listElement in currentLineList) {
				val width = listElement.marginLeft + listElement.marginRight + listElement.view.measuredWidth
				widestElementWidth = if (width > widestElementWidth) width else widestElementWidth
			}

			// Example with a width of 300 and a margin of 10: tags of width 100 and 120 get left
			// margins of 10 and 120. A third tag of width 50 gives 250 + 10 + 50 = 310, which does
			// not fit, so it wraps to a new line at left margin 10.
			var nextPosition = widestElementWidth
			nextPosition += if (needUpdate) 0 else tagHorizontalMargin
			nextPosition += tagView.measuredWidth

			// Place the tag after the last one in the line, or wrap to a new line if it doesn't fit
			val nextElementPosition = if (nextPosition < screenWidth && nextPosition + tagHorizontalMargin < screenWidth) {
				val position = if (currentLineList.isNotEmpty()) {
					currentLineList.last().view.measuredWidth + currentLineList.last().marginLeft + tagHorizontalMargin
				} else {
					tagHorizontalMargin
				}
				needUpdate = false
				position
			} else {
				currentLine += 1
				currentLineList = getLine(currentLine)
				needUpdate = true
				tagHorizontalMargin
			}

			val nextElement = ViewSize(
					tagView,
					0,
					nextElementPosition,
					tagHorizontalMargin)
			currentLineList.add(nextElement)
		}

		val tagVerticalMargin = context.resources.getDimension(R.dimen.locations_cloud_tag_margin_vertical).toInt()
		var yPos = 0;
		for (lineKey in lines.keys) {
			if (lineKey == 0) continue

			var maxHeight = 0
			val lineElements = lines[lineKey]!!
			// A line starts below the one before it, so that line's height counts.
			for (element in lines[lineKey - 1]!!) {
				maxHeight = if (maxHeight < element.view.measuredHeight) element.view.measuredHeight else maxHeight
			}
			yPos += (maxHeight + tagVerticalMargin)

			lineElements.forEach { it.marginTop = yPos }
		}

		for ((_, elements) in lines) {
			// Line 0 stays empty when the first tag is wider than the view.
			val lineRight = elements.peekLast() ?: continue
			val totalWidth = lineRight.marginLeft + lineRight.marginRight + lineRight.view.measuredWidth
			// Half of the leftover width shifts every tag to the right. For example, a line ending
			// at 250 in a 300 view shifts by 25. Integer division drops an odd pixel.
			val offset = (screenWidth - totalWidth) / 2
			elements.forEach { it.marginLeft += offset }
			lineRight.marginRight += offset
		}

		for ((_, elements) in lines) {
			elements.forEach {
				val layoutParams = it.view.layoutParams as FrameLayout.LayoutParams
				layoutParams.setMargins(it.marginLeft, it.marginTop, it.marginRight, 0)
				// Reassigning the params makes the view request a new layout with the computed
				// margins.
				it.view.layoutParams = layoutParams
			}
		}
	}

	/**
	 * Returns the line's list, creating and storing an empty one on first access.
	 */
	private fun getLine(currentLine: Int): LinkedList<ViewSize> {
		var currentLineList = lines[currentLine]
		if (currentLineList == null) {
			currentLineList = LinkedList()
			lines[currentLine] = currentLineList;
		}
		return currentLineList
	}
}
