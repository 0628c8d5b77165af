/*
 * Wraps a thrown exception as a NetworkError; httpCode 0 marks that no response arrived.
 */
package ru.zalrolio.android.network.api.network.error

class NetworkApiExceptionError(t: Throwable) : NetworkError(httpCode = 0, codeName = null, originMessage = t.message)
