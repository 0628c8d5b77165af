// Stands for the Kotlin Android Extensions synthetic imports of layout
// locations_bottom_panel_locations: the views the code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.locations_bottom_panel_locations

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ru.zalrolio.android.guide.R

val Fragment.locations_toolbar_text: TextView get() = requireView().findViewById(R.id.locations_toolbar_text)

val Fragment.locations_toolbar_back: View get() = requireView().findViewById(R.id.locations_toolbar_back)

val Fragment.all_locations_recycler_view: RecyclerView get() = requireView().findViewById(R.id.all_locations_recycler_view)
