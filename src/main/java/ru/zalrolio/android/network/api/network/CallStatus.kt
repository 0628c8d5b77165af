/*
 * Outcome passed to a CallStatusListener: success with a value, or failure.
 */
package ru.zalrolio.android.network.api.network

enum class CallStatus {
    SUCCEEDED, FAILED
}
