// Stands for the Kotlin Android Extensions synthetic imports of layout fragment_map: the views the
// code reads, looked up by the same ids.
package kotlinx.android.synthetic.main.fragment_map

import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.maps.MapView
import ru.zalrolio.android.guide.R

val Fragment.mapView: MapView? get() = view?.findViewById(R.id.mapView)
