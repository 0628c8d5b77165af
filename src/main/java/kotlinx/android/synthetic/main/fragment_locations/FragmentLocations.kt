// Stands for the Kotlin Android Extensions synthetic imports of layout fragment_locations: the
// views the code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.fragment_locations

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.widget.loading.SimpleLoadingView

val Fragment.locations_bottom_layout: LinearLayout get() = requireView().findViewById(R.id.locations_bottom_layout)

val Fragment.tab_strip: PagerTabStrip get() = requireView().findViewById(R.id.tab_strip)

val Fragment.view_pager: ViewPager get() = requireView().findViewById(R.id.view_pager)

val Fragment.bottom_sheet_peek: View get() = requireView().findViewById(R.id.bottom_sheet_peek)

val Fragment.bottom_loading_view: SimpleLoadingView? get() = view?.findViewById(R.id.bottom_loading_view)
