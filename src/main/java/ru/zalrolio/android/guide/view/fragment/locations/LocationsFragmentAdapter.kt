/*
 * Feeds the two pages of a ViewPager, building each page fragment and taking its title from the
 * hosting fragment's resources. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the shown page is
 * resumed.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import ru.zalrolio.android.guide.R

/**
 * Pages of the locations bottom sheet: 0 is the tag cloud (TAGS), 1 the tours tree (TOURS).
 */
class LocationsFragmentAdapter(private val fragment: Fragment, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = 2

    /**
     * FragmentPagerAdapter calls this only for a position that has no fragment yet; any position
     * other than 0 gives the locations page.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) LocationsBottomCategories.instantiate() else LocationsBottomLocations.instantiate()

    override fun getPageTitle(position: Int): CharSequence =
        fragment.getString(if (position == 0) R.string.locations_page_categories else R.string.bottom_menu_all_locations)
}
