/*
 * Wraps a Retrofit Call so its result reaches a CallStatusListener on the Android main thread.
 * enqueue stores the listener and gives Retrofit a callback that turns each response into a body
 * or a NetworkError. That result goes through NetworkCallHandler to postStatus, which runs the
 * listener directly when already on the main looper thread and posts to it otherwise. The callRef
 * monitor guards cancellation, listener assignment and delivery, and cancel reports FAILED with no
 * value or error.
 */
package ru.zalrolio.android.network.api.network

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.zalrolio.android.network.api.network.error.NetworkApiExceptionError
import ru.zalrolio.android.network.api.network.error.NetworkError

class NetworkCall<T>(call: Call<T>) {
    private val callRef: AtomicReference<Call<T>>
    @Volatile
    var isCanceled = false
        private set
        get() = synchronized(callRef) { field }
    private var outerCallback: CallStatusListener<T>? = null

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
        callRef = AtomicReference()
        callRef.set(call)
    }


    fun cancel(): Any? {
        return synchronized(callRef) {
            callRef.get()?.cancel()
            isCanceled = true
            // This only reaches a listener if enqueue already ran; before that, outerCallback is
            // null and nothing is delivered.
            postStatus(CallStatus.FAILED, null, null)
        }
    }

    internal fun postStatus(status: CallStatus, value: T?, error: NetworkError?): Any? {
        return outerCallback?.let { listener ->
            synchronized(callRef) {
                if (mainThreadHandler.looper.thread == Thread.currentThread()) {
                    listener.onChanged(this, status, value, error)
                } else {
                    mainThreadHandler.post {
                        listener.onChanged(this, status, value, error)
                    }
                }
            }
        }
    }


    fun enqueue(callback: CallStatusListener<T>) {
        synchronized(callRef) {
            // A call canceled before enqueue is never started, and its listener is never stored.
            if (isCanceled) return

            outerCallback = callback

            val handler = NetworkCallHandler(this)
            callRef.get()?.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>?, response: Response<T>?) {
                    if (response == null || !response.isSuccessful) {
                        val errorString = response?.errorBody()?.string()
                        // A null response gives code 0.
                        val error = NetworkError.fromJson(errorString, response?.code() ?: 0)
                        handler.onChanged(this@NetworkCall, CallStatus.FAILED, null, error)
                    } else {
                        val value = response.body()
                        handler.onChanged(this@NetworkCall, CallStatus.SUCCEEDED, value, null)
                    }
                }

                override fun onFailure(call: Call<T>?, t: Throwable?) {
                    val th = t ?: RuntimeException("Unknown API Error")
                    handler.onChanged(this@NetworkCall, CallStatus.FAILED, null, NetworkApiExceptionError(th))
                }
            })
        }
    }
}
