/*
 * Callbacks a menu sends with its item type T: selection and click.
 */
package ru.zalrolio.android.guide.view.widget.main_menu

interface OnBottomMenuSelectedListener<T> {
    fun onMenuItemSelected(button: T)
    fun onMenuItemClicked(button: T)
}
