/*
 * Offers two logging modes, NONE and FULL, with nothing between them.
 */
package ru.zalrolio.android.network.utils

enum class LogLevel {
    NONE, FULL
}
