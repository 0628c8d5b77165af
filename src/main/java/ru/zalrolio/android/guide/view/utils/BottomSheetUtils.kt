package ru.zalrolio.android.guide.view.utils

import android.view.View
import android.view.ViewGroup
import androidx.core.view.NestedScrollingChild
import androidx.viewpager.widget.ViewPager

object BottomSheetUtils {

    /**
     * The sheet's behavior takes the first nested-scrolling view it finds at layout as the one it
     * scrolls. After each page change only the shown page keeps nested scrolling, and a new layout
     * makes the behavior pick that page's list.
     */
    fun setupViewPager(viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                for (i in 0 until viewPager.childCount) {
                    val page = viewPager.getChildAt(i)
                    if ((page.layoutParams as ViewPager.LayoutParams).isDecor) continue
                    // Page n is laid out n page widths from the start.
                    setNestedScrolling(page, page.left - viewPager.paddingLeft == position * page.width)
                }
                viewPager.requestLayout()
            }
        })
    }

    private fun setNestedScrolling(view: View, enabled: Boolean) {
        if (view is NestedScrollingChild) view.isNestedScrollingEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setNestedScrolling(view.getChildAt(i), enabled)
        }
    }
}
