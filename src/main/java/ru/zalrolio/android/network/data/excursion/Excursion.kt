/*
 * Excursion record read from JSON, with each snake_case property mapped to its key and the whole
 * object Java-serializable.
 */
package ru.zalrolio.android.network.data.excursion

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

import ru.zalrolio.android.network.data.scene.Scene

/**
 * Only id is non-null, so callers must handle null in every other field. Serializing an excursion
 * with scenes works only if Scene is Serializable too.
 */
data class Excursion(
        @SerializedName("id")
        val id: Int,
        @SerializedName("title")
        val title: String?,
        @SerializedName("short_description")
        val short_description: String?,
        @SerializedName("description")
        val description: String?,
        @SerializedName("excursion_preview_url")
        val excursion_preview_url: String?,
        @SerializedName("created_at")
        val created_at: Date?,
        @SerializedName("scenes")
        val scenes: List<Scene>?,
        @SerializedName("time")
        val time: String?,
        @SerializedName("distance")
        val distance: String?
): Serializable
