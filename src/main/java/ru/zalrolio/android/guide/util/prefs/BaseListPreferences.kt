/*
 * Stores a whole list of T as one JSON string in a SharedPreferences file and reads it back.
 * Subclasses choose the file and the key. getOrSetNull removes the stored value when reading it
 * throws.
 */
package ru.zalrolio.android.guide.util.prefs

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import ru.zalrolio.android.network.Network
import timber.log.Timber

abstract class BaseListPreferences<T>(clazz: Class<T>) : BasePreferences() {
    /**
     * This List<T> type is built at runtime so that the element class survives erasure when the
     * JSON is parsed.
     */
    protected val type: Type = TypeToken.getParameterized(List::class.java, clazz).type

    protected abstract val jsonPrefName: String

    fun get(context: Context): List<T>? {
        val json = getPreferences(context).getString(jsonPrefName, null)

        return json?.let {
            Network.fromJson(it, type)
        }
    }

    fun getOrSetNull(context: Context): List<T>? {
        return try {
            get(context)
        } catch (e: Exception) {
            Timber.d("Error while reading cache; set null")
            set(context, null)
            null
        }
    }

    fun set(context: Context, data: List<T>?) {
        editPreferences(context) {
            if (data == null) {
                it.remove(jsonPrefName)
            } else {
                it.putString(jsonPrefName, Network.toJson(data))
            }
        }
    }
}
