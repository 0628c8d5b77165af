package ru.zalrolio.android.guide.view.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * BottomSheetBehavior that tells one listener of every state change. Named in layouts by
 * app:layout_behavior.
 */
class CustomBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {

    var onBehaviorStateChangedListener: OnBehaviorStateChangedListener? = null

    init {
        addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                onBehaviorStateChangedListener?.onBehaviorStateChanged(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    interface OnBehaviorStateChangedListener {
        fun onBehaviorStateChanged(state: Int)
    }

    companion object {
        /**
         * Throws if the view is not a CoordinatorLayout child with this behavior.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): CustomBottomSheetBehavior<V> =
            (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as CustomBottomSheetBehavior<V>
    }
}
