package ru.zalrolio.android.guide.view.fragment

import android.os.Handler
import androidx.fragment.app.Fragment
import ru.zalrolio.android.guide.view.activity.BaseActivity

/**
 * Both are taken from the hosting BaseActivity and are null while the fragment is detached.
 */
abstract class BaseFragment : Fragment() {

    val handler: Handler?
        get() = (activity as? BaseActivity)?.handler

    val navManager: FragmentNavigationManager?
        get() = (activity as? BaseActivity)?.navManager
}
