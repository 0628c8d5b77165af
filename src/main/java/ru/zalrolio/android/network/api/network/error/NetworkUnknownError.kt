/*
 * NetworkError subclass with the same constructor as NetworkApiError, so callers can tell the two
 * apart by type.
 */
package ru.zalrolio.android.network.api.network.error

class NetworkUnknownError(
        httpCode: Int,
        codeName: String?,
        originMessage: String?
): NetworkError(
        httpCode = httpCode,
        codeName = codeName,
        originMessage = originMessage
)
