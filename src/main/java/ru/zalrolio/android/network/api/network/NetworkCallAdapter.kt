/*
 * Retrofit call adapter that reports the type Retrofit should convert the response body to, and
 * wraps each created Call in a new NetworkCall.
 */
package ru.zalrolio.android.network.api.network

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter

import ru.zalrolio.android.network.api.ServiceProvider

class NetworkCallAdapter<R>
/**
 * Create self call adapter for one response type.
 */
internal constructor(private val serviceProvider: ServiceProvider, private val responseType: Type) : CallAdapter<R, NetworkCall<R>> {

    override fun responseType(): Type {
        return responseType
    }


    override fun adapt(call: Call<R>): NetworkCall<R> {
        return NetworkCall(call)
    }
}
