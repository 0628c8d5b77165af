// Stands for the Kotlin Android Extensions synthetic imports of layout
// locations_bottom_panel_locations on a view: the views the code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.locations_bottom_panel_locations.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.zalrolio.android.guide.R

val View.all_locations_recycler_view: RecyclerView get() = findViewById(R.id.all_locations_recycler_view)

val View.locations_toolbar_wrapper: View get() = findViewById(R.id.locations_toolbar_wrapper)
