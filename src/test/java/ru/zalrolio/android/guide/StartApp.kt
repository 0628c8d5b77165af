package ru.zalrolio.android.guide

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app in its host, its data from the API stand-in; prints what
 * the main screen shows after the splash.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTestSupport() {

    @Test
    fun start() {
        println("API stand-in: ${api.url}")
        val main = startApp().get()
        println("Main screen: ${main.javaClass.simpleName}")
        main.findViewById<LinearLayout>(R.id.menu_content).children.forEach {
            println("  " + it.findViewById<TextView>(R.id.text).text)
        }
    }
}
