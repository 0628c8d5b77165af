package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Запись о тэге панорамы из массива scene_tags[]
 */
data class SceneTag(
    @SerializedName("name") val name: String?,
    @SerializedName("title") val title: String?
) : Serializable
