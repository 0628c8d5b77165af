/*
 * Callback contract for NetworkCall results; value is set on success and error on failure, and
 * either may be null.
 */
package ru.zalrolio.android.network.api.network

import ru.zalrolio.android.network.api.network.error.NetworkError

interface CallStatusListener<T> {
    fun onChanged(call: NetworkCall<T>?, status: CallStatus, value: T? = null, error: NetworkError? = null)
}
