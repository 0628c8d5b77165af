/*
 * Caches the Excursion list as JSON under excursions_wrapper_json in the "excursions" preferences
 * file.
 */
package ru.zalrolio.android.guide.util.prefs

import ru.zalrolio.android.network.data.excursion.Excursion

class ExcursionsWrapperPreferences : BaseListPreferences<Excursion>(Excursion::class.java) {
    override val prefName = "excursions"
    override val jsonPrefName = "excursions_wrapper_json"
}
