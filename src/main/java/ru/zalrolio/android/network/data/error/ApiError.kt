/*
 * JSON error body read by NetworkError.fromJson, which uses only error as the message.
 */
package ru.zalrolio.android.network.data.error

import com.google.gson.annotations.SerializedName

data class ApiError (
        @SerializedName("status")
        val status: Int,
        @SerializedName("error")
        val error: String?
)
