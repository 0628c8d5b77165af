package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Обертка для массива scene_groups[]
 */
data class SceneGroups(
    @SerializedName("scene_groups") val groups: List<SceneGroup>
) : Serializable
