/*
 * Caches the MediaArchive list as JSON under all_media_json in the "all_media" preferences file.
 */
package ru.zalrolio.android.guide.util.prefs

import ru.zalrolio.android.network.data.media.MediaArchive

class MediaArchiveWrapperPreferences : BaseListPreferences<MediaArchive>(MediaArchive::class.java) {
    override val prefName = "all_media"
    override val jsonPrefName = "all_media_json"
}
