/*
 * Exception for an HTTP error response, carrying its status code and an error name.
 */
package ru.zalrolio.android.network.api.network.error

class NetworkApiError(
        httpCode: Int,
        codeName: String?,
        originMessage: String?
): NetworkError(
        httpCode = httpCode,
        codeName = codeName,
        originMessage = originMessage
)
