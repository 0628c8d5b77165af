/*
 * Describes one photo tour as decoded from JSON by Gson, each property bound by @SerializedName to
 * its snake_case key, and is Serializable so whole instances can be written with Java
 * serialization.
 */
package ru.zalrolio.android.network.data.tour

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Five text fields may be null, while description and createdAt are declared non-null.
 */
data class PhotoTour(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("short_description") val shortDescription: String?,
    @SerializedName("description") val description: String,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("directory_path") val directoryPath: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("photo_tour_preview_id") val photoTourPreviewId: Int,
    @SerializedName("photo_tour_preview_url") val photoTourPreviewUrl: String?
) : Serializable
