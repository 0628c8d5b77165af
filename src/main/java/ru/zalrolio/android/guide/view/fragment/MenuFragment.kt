/*
 * Builds the app's main menu screen: once the view exists it inflates a fixed list of eight
 * icon-and-label rows into the menu_content container, and each row's tap is routed back into
 * onClick with that row's MainMenuAction. onClick asks the hosting MainActivity to mark a menu
 * entry through checkMainMenuSilently, then opens the matching screen through navManager. initView
 * relies on requireView(), so it is called only from onViewCreated, after the layout has been
 * inflated.
 */
package ru.zalrolio.android.guide.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.activity.action.OnClickListener
import ru.zalrolio.android.guide.view.activity.main.MainActivity
import ru.zalrolio.android.guide.view.activity.main.MainMenuItem
import ru.zalrolio.android.guide.view.main_menu.MainMenuAction
import ru.zalrolio.android.guide.view.utils.scaledDrawable

class MenuFragment : BaseFragment(), OnClickListener<MainMenuAction> {

    /**
     * Inflates the menu layout without attaching it to a parent; the fragment manager adds the
     * returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_menu, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * The order of the adds fixes the order on screen, top to bottom; every row is a separate
     * inflation of adapter_main_list.
     */
    private fun initView() {
        val entries = arrayListOf<MainMenuItem>()
        entries.add(MainMenuItem(R.drawable.ic_main_menu_info, R.string.main_activity_menu_about, MainMenuAction.ABOUT))
        entries.add(MainMenuItem(R.drawable.ic_main_menu_tour, R.string.main_activity_menu_locations, MainMenuAction.LOCATIONS))
        entries.add(MainMenuItem(R.drawable.ic_main_menu_excursions, R.string.main_activity_menu_tours, MainMenuAction.TOURS))
        entries.add(MainMenuItem(R.drawable.ic_bottom_menu_icon_donations, R.string.main_activity_menu_commemoration, MainMenuAction.COMMEMORATION))
        entries.add(MainMenuItem(R.drawable.ic_main_menu_calendar, R.string.main_activity_menu_orthodox_calendar, MainMenuAction.ORTHODOX_CALENDAR))
        entries.add(MainMenuItem(R.drawable.ic_bottom_menu_icon_book, R.string.main_activity_menu_prayer_book, MainMenuAction.PRAYER_BOOK))
        entries.add(MainMenuItem(R.drawable.ic_main_menu_fav, R.string.main_activity_menu_favorites, MainMenuAction.FAVORITES))
        entries.add(MainMenuItem(R.drawable.ic_main_menu_settings, R.string.main_activity_menu_settings, MainMenuAction.SETTINGS))

        val inflater = LayoutInflater.from(context)
        // Clears any children the container already holds, so it ends with exactly one row per
        // entry added below.
        requireView().findViewById<LinearLayout>(R.id.menu_content).removeAllViews()

        entries.forEach { menuItem ->
            val view = inflater.inflate(R.layout.adapter_main_list, null)
            // The integer resource is read as a percentage: a value of 150 becomes 1.5 and a value
            // of 100 becomes 1.0 before it is passed to scaledDrawable.
            val scale = resources.getInteger(R.integer.vector_scale).toDouble() / 100
            // The !! throws if the drawable cannot be loaded, so every menuIconId must name an
            // existing drawable.
            val vector = scaledDrawable(resources, ResourcesCompat.getDrawable(resources, menuItem.menuIconId, context?.theme)!!, scale)

            view.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(vector)
            view.findViewById<TextView>(R.id.text).setText(menuItem.menuItemNameId)
            // Each row's listener closes over its own menuItem, so a tap calls onClick with that
            // row's action.
            view.setOnClickListener { onClick(menuItem.action) }

            // The last entry has no divider below it
            if (entries.indexOf(menuItem) == entries.size - 1) {
                // With eight entries only index 7, the SETTINGS row, matches; indexOf returns the
                // first equal item, so this relies on no two entries being equal.
                view.findViewById<View>(R.id.menu_divider).visibility = View.GONE
            }

            // The container is looked up again on each pass; every row fills its width and takes
            // its own height.
            requireView().findViewById<LinearLayout>(R.id.menu_content).addView(view, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /**
     * The nullable cast skips checkMainMenuSilently when no activity is attached, and a host that
     * is not a MainActivity makes the cast throw; a null navManager means no screen opens.
     */
    override fun onClick(action: MainMenuAction) {
        when(action) {
            MainMenuAction.ABOUT -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.PRAYER_BOOK)
                navManager?.showAbout()
            }

            MainMenuAction.PRAYER_BOOK -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.PRAYER_BOOK)
                navManager?.showPrayerBook()
            }

            MainMenuAction.ORTHODOX_CALENDAR -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.PRAYER_BOOK)
                navManager?.showCalendar()
            }

            MainMenuAction.LOCATIONS -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.LOCATIONS)
                navManager?.showLocations(true)
            }

            MainMenuAction.TOURS -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.TOURS)
                navManager?.showExcursions(true)
            }

            // FAVORITES and SETTINGS open their screens without calling checkMainMenuSilently.
            MainMenuAction.FAVORITES -> {
                navManager?.showFavorites(true)
            }

            MainMenuAction.COMMEMORATION -> {
                (activity as MainActivity?)?.checkMainMenuSilently(MainMenuAction.COMMEMORATION)
                navManager?.showRites()
            }

            MainMenuAction.SETTINGS -> {
                navManager?.showSettings()
            }

            else ->
                Toast.makeText(activity, "Coming soon", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Creates a fresh instance with no arguments bundle set.
         */
        fun instantiate(): MenuFragment {
            return MenuFragment()
        }
    }
}
