/*
 * Shorthand extensions that report a success with its value, or a failure with an optional error,
 * through onChanged.
 */
@file:JvmName("CallStatusListenerKt")

package ru.zalrolio.android.network.api.network

import ru.zalrolio.android.network.api.network.error.NetworkError

fun <T> CallStatusListener<T>.postValue(call: NetworkCall<T>?, value: T) {
    onChanged(call, CallStatus.SUCCEEDED, value)
}

fun <T> CallStatusListener<T>.postError(call: NetworkCall<T>? = null, error: NetworkError? = null) {
    onChanged(call, CallStatus.FAILED, error = error)
}
