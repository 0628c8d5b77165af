/*
 * Listener that forwards every Retrofit outcome to the wrapped NetworkCall's postStatus and
 * ignores the call argument, so delivery goes through its main-thread logic.
 */
package ru.zalrolio.android.network.api.network

import ru.zalrolio.android.network.api.network.error.NetworkError

class NetworkCallHandler<T>(private val networkCall: NetworkCall<T>) : CallStatusListener<T> {
    override fun onChanged(call: NetworkCall<T>?, status: CallStatus, value: T?, error: NetworkError?) {
        networkCall.postStatus(status, value, error)
    }
}
