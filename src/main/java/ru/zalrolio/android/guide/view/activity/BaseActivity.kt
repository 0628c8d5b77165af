package ru.zalrolio.android.guide.view.activity

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ru.zalrolio.android.guide.view.fragment.FragmentNavigationManager

/**
 * Base of the app's activities: main-thread handler, navigation manager and calligraphy fonts.
 */
abstract class BaseActivity : AppCompatActivity() {

    val handler = Handler(Looper.getMainLooper())

    /**
     * Set by the subclass in initNavManager().
     */
    lateinit var navManager: FragmentNavigationManager

    abstract fun initNavManager()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered on the activity itself (API 29 and later), so only this activity's own
        // creation and destruction reach the callbacks.
        if (this is Application.ActivityLifecycleCallbacks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            registerActivityLifecycleCallbacks(this)
        initNavManager()
        super.onCreate(savedInstanceState)
    }
}
