package ru.zalrolio.android.guide.view.utils

import ru.zalrolio.android.network.api.network.error.NetworkError

/**
 * Receives the outcome of a network call through LoadingListener.
 */
interface LoadingView<T> {
    fun onLoaded(result: T?)

    fun onFailed(error: NetworkError?)
}
