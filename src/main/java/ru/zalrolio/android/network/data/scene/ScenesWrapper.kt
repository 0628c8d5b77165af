package ru.zalrolio.android.network.data.scene

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Обертка для массива scenes[]
 */
data class ScenesWrapper(
    @SerializedName("scenes") val scenes: List<Scene>?
) : Serializable
