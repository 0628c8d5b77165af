/*
 * Timber tree that writes info-level and higher messages to the Android log, adding the
 * throwable's stack trace for warnings and errors.
 */
package ru.zalrolio.android.guide.util

import android.util.Log
import timber.log.Timber

class CrashReportingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority != Log.DEBUG && priority != Log.VERBOSE) {

            Log.println(priority, tag, message)

            // The throwable is logged as a second entry; at INFO or ASSERT it is dropped.
            if (t != null && priority == Log.ERROR) {
                Log.e(tag, t.message, t)
            } else if (t != null && priority == Log.WARN) {
                Log.w(tag, t.message, t)
            }
        }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= Log.INFO
    }
}
