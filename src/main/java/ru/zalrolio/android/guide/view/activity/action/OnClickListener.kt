/*
 * Generic callback contract that receives the clicked item of type T.
 */
package ru.zalrolio.android.guide.view.activity.action

interface OnClickListener<T> {

    fun onClick(item: T)
}
