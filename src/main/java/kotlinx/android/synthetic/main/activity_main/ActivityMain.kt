// Stands for the Kotlin Android Extensions synthetic imports of layout activity_main: the views
// the code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.widget.main_menu.MainBottomMenu

val Activity.bottom_menu: MainBottomMenu get() = findViewById(R.id.bottom_menu)

val Activity.bottom_menu_wrapper: View get() = findViewById(R.id.bottom_menu_wrapper)
