/*
 * JSON envelope holding the media_archives list, which may be null.
 */
package ru.zalrolio.android.network.data.media

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaArchiveWrapper(@SerializedName("media_archives") val mediaArchives: List<MediaArchive>?): Serializable
