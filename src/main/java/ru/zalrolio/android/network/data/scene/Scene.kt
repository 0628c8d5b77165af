package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Запись о панораме из массива scenes[]
 */
data class Scene(
    @SerializedName("parent") val parent: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("lat") val lat: String?,
    @SerializedName("lng") val lng: String?,
    @SerializedName("scene_group") val sceneGroupShort: SceneGroupShort?,
    @SerializedName("scene_tags") val sceneTags: List<SceneTag>?,
    @SerializedName("main_scene") val mainScene: Boolean,
    @SerializedName("position") val position: Int,
    @SerializedName("preview") val preview: String?,
    @SerializedName("photo_tour_link") val photoTourLink: String?,
    @SerializedName("num") val num: Int,
    @SerializedName("image_hotspots_count") val imageHotspotsCount: Int,
    @SerializedName("info_hotspots_count") val infoHotspotsCount: Int,
    @SerializedName("sound_hotspots_count") val soundHotspotsCount: Int,
    @SerializedName("video_link_hotspots_count") val videoLinkHotspotsCount: Int
) : Serializable
