package ru.zalrolio.android.guide.view.main_menu

/**
 * Entries of the main menu and the bottom bar.
 */
enum class MainMenuAction {
    MENU,
    LOCATIONS,
    TOURS,
    PRAYER_BOOK,
    COMMEMORATION,
    FAVORITES,
    ABOUT,
    ORTHODOX_CALENDAR,
    SETTINGS
}
