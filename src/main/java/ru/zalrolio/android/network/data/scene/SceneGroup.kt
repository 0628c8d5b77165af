package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Запись о панорамной группе из массива scene_groups[]
 */
data class SceneGroup(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String,
    @SerializedName("position") val position: Int,
    @SerializedName("num") val num: Int,
    @SerializedName("image_hotspots_count") val imageHotspotsCount: Int,
    @SerializedName("info_hotspots_count") val infoHotspotsCount: Int,
    @SerializedName("sound_hotspots_count") val soundHotspotsCount: Int,
    @SerializedName("video_link_hotspots_count") val videoLinkHotspotsCount: Int,
    @SerializedName("preview") val preview: String?,
    @SerializedName("photo_tour_link") val photoTourLink: String?,
    @SerializedName("parent") val parent: String?,
    @SerializedName("previews") val previews: List<String>? // список ссылок на картинки
) : Serializable
