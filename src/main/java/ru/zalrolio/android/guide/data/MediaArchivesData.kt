/*
 * Observable LiveData holder for the current list of media archives.
 */
package ru.zalrolio.android.guide.data

import androidx.lifecycle.MutableLiveData

import ru.zalrolio.android.network.data.media.MediaArchive

class MediaArchivesData : MutableLiveData<List<MediaArchive>>()
