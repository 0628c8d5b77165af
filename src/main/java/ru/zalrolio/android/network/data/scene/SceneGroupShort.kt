package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Краткая запись о панорамной группе из поля scene_group панорамы
 */
data class SceneGroupShort(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String
) : Serializable
