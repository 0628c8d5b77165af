/*
 * Data holder grouping two integer ids and a MainMenuAction; equality compares all three.
 */
package ru.zalrolio.android.guide.view.activity.main

import ru.zalrolio.android.guide.view.main_menu.MainMenuAction

data class MainMenuItem(
    val menuIconId: Int,
    val menuItemNameId: Int,
    val action: MainMenuAction
)
