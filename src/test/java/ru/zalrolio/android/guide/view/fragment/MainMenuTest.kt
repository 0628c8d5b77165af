/*
 * Walks every main-menu entry in turn. It clicks the menu row whose text matches the entry's title
 * and checks the single shown fragment's type, tag and resumed state, the checked bar button and
 * the bar visibility. It then presses back and checks that the menu is shown again with button 1
 * checked and the bar hidden. Each title string doubles as the assertion message, so a failure
 * names its entry.
 */
package ru.zalrolio.android.guide.view.fragment

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.fragment.excursion.ExcursionsFragment
import ru.zalrolio.android.guide.view.fragment.favorites.FavoritesFragment
import ru.zalrolio.android.guide.view.fragment.locations.LocationsFragment
import ru.zalrolio.android.guide.view.fragment.settings.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class MainMenuTest : AppTestSupport() {

    /**
     * title and button are resource ids. screen is matched with isInstance, so subclasses also
     * pass. barShown is compared against View.VISIBLE, so any other visibility counts as hidden.
     */
    private class Entry(val title: Int, val screen: Class<*>, val tag: String, val button: Int, val barShown: Boolean)

    @Test
    fun eachEntryOpensItsScreenWithTheBarInStep() {
        val main = startApp().get()
        val fm = main.supportFragmentManager
        val group = main.findViewById<RadioGroup>(R.id.bottom_menu_radio_group)
        val bar = main.findViewById<View>(R.id.bottom_menu)
        /**
         * About, calendar and prayer book all use this class and differ only by tag.
         */
        val web = SimpleWebViewFragment::class.java
        listOf(
            Entry(R.string.main_activity_menu_about, web, "ABOUT", R.id.menu_radio_button_4, false),
            Entry(R.string.main_activity_menu_locations, LocationsFragment::class.java, "LocationsFragment", R.id.menu_radio_button_2, true),
            Entry(R.string.main_activity_menu_tours, ExcursionsFragment::class.java, "ExcursionsFragment", R.id.menu_radio_button_3, true),
            Entry(R.string.main_activity_menu_commemoration, RitesWebViewFragment::class.java, "RitesWebViewFragment", R.id.menu_radio_button_5, true),
            Entry(R.string.main_activity_menu_orthodox_calendar, web, "CALENDAR", R.id.menu_radio_button_4, false),
            Entry(R.string.main_activity_menu_prayer_book, web, "PRAYER_BOOK", R.id.menu_radio_button_4, false),
            // Favorites and Settings leave the bar on Menu.
            Entry(R.string.main_activity_menu_favorites, FavoritesFragment::class.java, "FavoritesFragment", R.id.menu_radio_button_1, true),
            Entry(R.string.main_activity_menu_settings, SettingsFragment::class.java, SettingsFragment::class.java.canonicalName!!, R.id.menu_radio_button_1, true)
        ).forEach { entry ->
            val title = main.getString(entry.title)
            // Rows are found by their text, not by position, and single() fails if no row or more
            // than one row carries the title.
            main.findViewById<LinearLayout>(R.id.menu_content).children
                .single { it.findViewById<TextView>(R.id.text).text == title }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val shown = fm.fragments.single()
            // isResumed confirms the fragment transaction has completed, not just that the
            // fragment was added.
            assertTrue(title, entry.screen.isInstance(shown) && shown.isResumed)
            assertEquals(title, entry.tag, shown.tag)
            assertEquals(title, entry.button, group.checkedRadioButtonId)
            assertEquals(title, entry.barShown, bar.visibility == View.VISIBLE)

            main.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fm.fragments.single() is MenuFragment)
            assertEquals(R.id.menu_radio_button_1, group.checkedRadioButtonId)
            // On the menu the bar must be exactly GONE, a stricter check than the not-VISIBLE
            // accepted for entries whose barShown is false.
            assertEquals(View.GONE, bar.visibility)
        }
    }
}
