/*
 * Callback contract that hands over a loaded value of type T.
 */
package ru.zalrolio.android.guide.db

interface OnDataLoaded<T> {

    fun onDataLoaded(data: T)
}
