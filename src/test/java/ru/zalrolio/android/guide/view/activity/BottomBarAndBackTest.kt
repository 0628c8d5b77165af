/*
 * Drives MainActivity under Robolectric to check the bottom bar and how back is handled. Each test
 * starts the app and switches screens by clicking bar radio buttons through press. It reads the
 * single fragment held by the activity's fragment manager through shown. followLink seeds the page
 * WebView's shadow history, so back handling has a page to return to. back calls onBackPressed and
 * then drains the main looper, so every assertion sees the state after all posted work has run.
 */
package ru.zalrolio.android.guide.view.activity

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.fragment.MenuFragment
import ru.zalrolio.android.guide.view.main_menu.MainMenuAction
import ru.zalrolio.android.guide.view.widget.main_menu.MainBottomMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomBarAndBackTest : AppTestSupport() {

    private lateinit var main: MainActivity

    /**
     * single() throws if the manager holds zero fragments or several, so every check through shown
     * also asserts that exactly one screen is present.
     */
    private fun shown() = main.supportFragmentManager.fragments.single()

    private fun press(button: Int) {
        main.findViewById<View>(button).performClick()
        // idleFor advances the paused looper clock by 50 ms, so tasks posted with up to that much
        // delay run before the caller asserts; plain idle() would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun back() {
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's WebView after the user followed one link from it. */
    private fun followLink(): WebView {
        val web = shown().requireView().findViewById<WebView>(R.id.web_view)
        // Pushing the current URL and then a second one leaves exactly one step to go back to in
        // the shadow's history.
        shadowOf(web).pushEntryToHistory(web.url)
        shadowOf(web).pushEntryToHistory("https://guide.example/next")
        return web
    }

    @Test
    fun barButtonsOpenTheirScreensAndSilentChecksCallNothing() {
        main = startApp().get()
        // Pairs each bar button with the tag expected on the fragment it opens; button 4 leads to
        // the page tagged PRAYER_BOOK.
        listOf(
            R.id.menu_radio_button_2 to "LocationsFragment",
            R.id.menu_radio_button_3 to "ExcursionsFragment",
            R.id.menu_radio_button_5 to "RitesWebViewFragment",
            R.id.menu_radio_button_4 to "PRAYER_BOOK"
        ).forEach { (button, tag) ->
            press(button)
            assertEquals(tag, shown().tag)
        }
        press(R.id.menu_radio_button_1)
        assertTrue(shown() is MenuFragment)

        val bar = main.findViewById<MainBottomMenu>(R.id.bottom_menu)
        // checkSilently moves the radio group to button 2, yet the shown fragment stays
        // MenuFragment, which shows that no navigation listener ran for that check.
        bar.checkSilently(MainMenuAction.LOCATIONS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.menu_radio_button_2, main.findViewById<RadioGroup>(R.id.bottom_menu_radio_group).checkedRadioButtonId)
        assertTrue(shown() is MenuFragment)
        // The listener is back after the silent check.
        press(R.id.menu_radio_button_3)
        assertEquals("ExcursionsFragment", shown().tag)
    }

    @Test
    fun backLeavesFullscreenThenWebHistoryThenMenuThenApp() {
        main = startApp().get()
        press(R.id.menu_radio_button_4)
        val web = followLink()
        // changeVrState(true) is expected to force landscape and hide the bar wrapper, the state
        // that the first back must undo.
        main.changeVrState(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_menu_wrapper).visibility)

        // The first back only leaves fullscreen: the flag is cleared, orientation returns to
        // unspecified and the bar wrapper shows again, while goBack is not called.
        back()
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_menu_wrapper).visibility)
        assertEquals(0, shadowOf(web).goBackInvocations)

        // The second back takes the one seeded web step and stays on PRAYER_BOOK. The third
        // returns to the menu with button 1 checked. Only the fourth finishes the activity.
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("PRAYER_BOOK", shown().tag)

        back()
        assertTrue(shown() is MenuFragment)
        assertEquals(R.id.menu_radio_button_1, main.findViewById<RadioGroup>(R.id.bottom_menu_radio_group).checkedRadioButtonId)
        assertFalse(main.isFinishing)

        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun webBackHandlingFindsCommemorationAndSkipsOtherScreens() {
        main = startApp().get()
        press(R.id.menu_radio_button_5)
        val web = followLink()
        // While the commemoration page has history, the handler returns true and calls goBack
        // once; with that single step used, the next call returns false.
        assertTrue(main.navManager.handleOnWebViewBackPressed())
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.navManager.handleOnWebViewBackPressed())

        // On the locations screen there is no page to go back in, so the handler returns false and
        // back falls through to the menu.
        press(R.id.menu_radio_button_2)
        assertFalse(main.navManager.handleOnWebViewBackPressed())
        back()
        assertTrue(shown() is MenuFragment)
    }
}
