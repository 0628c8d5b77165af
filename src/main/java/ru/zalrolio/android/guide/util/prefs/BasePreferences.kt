/*
 * Base for the preference stores: each subclass names its own private SharedPreferences file,
 * opened through the application context, and editPreferences writes changes synchronously with
 * commit.
 */
package ru.zalrolio.android.guide.util.prefs

import android.content.Context
import android.content.SharedPreferences

abstract class BasePreferences {
    internal abstract val prefName: String

    protected fun getPreferences(context: Context) =
        context.applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    protected fun editPreferences(context: Context, block: (SharedPreferences.Editor) -> Unit) {
        getPreferences(context).edit().apply(block).commit()
    }

    open fun clear(context: Context) {
        editPreferences(context) {
            it.clear()
        }
    }
}
