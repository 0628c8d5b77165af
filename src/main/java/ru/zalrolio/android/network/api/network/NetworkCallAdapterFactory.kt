/*
 * Retrofit call adapter factory that claims only service methods whose return type has raw type
 * NetworkCall. It returns null for all other return types, so Retrofit tries its other factories.
 */
package ru.zalrolio.android.network.api.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import kotlin.jvm.JvmStatic

import retrofit2.CallAdapter
import retrofit2.Retrofit

import ru.zalrolio.android.network.api.ServiceProvider

class NetworkCallAdapterFactory(
        private val serviceProvider: ServiceProvider
) : CallAdapter.Factory() {

    companion object {
        @JvmStatic
        fun create(serviceProvider: ServiceProvider): NetworkCallAdapterFactory {
            return NetworkCallAdapterFactory(serviceProvider)
        }
    }

    override fun get(returnType: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): CallAdapter<*, *>? {
        if (returnType == null) return null

        if (getRawType(returnType) != NetworkCall::class.java) {
            // Not interested in this call adapter
            return null
        }


        // The first type argument becomes the response type; for example, NetworkCall<User> gives
        // User.
        val innerType = getParameterUpperBound(0, returnType as ParameterizedType)
        return NetworkCallAdapter<Any>(serviceProvider, innerType)
    }
}
