/*
 * Declares the Retrofit endpoints for one photo tour. Each path is resolved against the base URL,
 * and the url argument fills the {url} segment percent-encoded, so "my tour" becomes
 * photo_tours/my%20tour/scenes.
 */
package ru.zalrolio.android.network.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

import ru.zalrolio.android.network.data.excursion.ExcursionsWrapper
import ru.zalrolio.android.network.data.media.MediaArchiveWrapper
import ru.zalrolio.android.network.data.scene.SceneGroups
import ru.zalrolio.android.network.data.scene.ScenesWrapper

interface BaseApiV1Service {
    @GET("api/v1/photo_tours/{url}/scene_groups")
    fun getSceneGroupsSync(@Path("url") url: String): Call<SceneGroups>

    @GET("api/v1/photo_tours/{url}/excursions")
    fun getExcursionsSync(@Path("url") url: String): Call<ExcursionsWrapper>

    @GET("api/v1/photo_tours/{url}/scenes")
    fun getScenesSync(@Path("url") url: String): Call<ScenesWrapper>

    @GET("api/v1/photo_tours/{url}/media_archives")
    fun getMediaArchives(@Path("url") url: String): Call<MediaArchiveWrapper>
}
