/*
 * Base exception for network failures, holding an HTTP status and an error name, with the message
 * passed to Exception. fromJson turns a raw error body into a NetworkApiError and falls back to a
 * generic one when the body cannot be read.
 */
package ru.zalrolio.android.network.api.network.error

import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.data.error.ApiError

abstract class NetworkError(
        private val httpCode: Int,
        private val codeName: String?,
        originMessage: String?
) : Exception(originMessage) {
    /**
     * For example, code 404 with codeName "ApiError" prints "NetworkError:404.ApiError", and a
     * null name prints as "null"; the message is left out.
     */
    override fun toString(): String = "NetworkError:$httpCode.$codeName"

    companion object {
        private fun fromApiError(httpResponseCode: Int, apiError: ApiError): NetworkApiError =
                NetworkApiError(
                        httpCode = httpResponseCode,
                        codeName = "ApiError",
                        originMessage = apiError.error
                )

        fun fromJson(errorBody: String?, code: Int): NetworkError {
            return try {
                // A parse failure, or a null result tripping !!, lands in the catch, so every path
                // returns a NetworkApiError.
                fromApiError(code, Network.fromJson(errorBody, ApiError::class.java)!!)
            } catch (e: Exception) {
                NetworkApiError(
                        httpCode = code,
                        codeName = null,
                        originMessage = "Unknown Network Error"
                )
            }
        }
    }
}
