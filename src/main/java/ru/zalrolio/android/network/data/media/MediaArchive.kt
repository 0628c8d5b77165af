/*
 * Media archive record read from JSON, with camelCase properties mapped to snake_case keys through
 * SerializedName.
 */
package ru.zalrolio.android.network.data.media

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

/**
 * Every field except id is nullable, so callers must handle a missing content_url or created_at.
 */
data class MediaArchive(
        @SerializedName("id")
        val id: Int,
        @SerializedName("content_url")
        val contentUrl: String?,
        @SerializedName("archive_type")
        val archiveType: String?,
        @SerializedName("created_at")
        val createdAt: Date?
): Serializable
