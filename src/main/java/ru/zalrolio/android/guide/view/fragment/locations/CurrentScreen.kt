/*
 * Top-level screen that a CurrentState records: tours, excursions or tags.
 */
package ru.zalrolio.android.guide.view.fragment.locations

enum class CurrentScreen {
    TOURS,
    EXCURSIONS,
    TAGS
}
