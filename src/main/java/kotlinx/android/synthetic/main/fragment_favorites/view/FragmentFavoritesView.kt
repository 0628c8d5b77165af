// Stands for the Kotlin Android Extensions synthetic imports of layout fragment_favorites on a
// view: the views the code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.fragment_favorites.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.zalrolio.android.guide.R

val View.all_favorites_recycler_view: RecyclerView get() = findViewById(R.id.all_favorites_recycler_view)
