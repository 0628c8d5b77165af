package ru.zalrolio.android.guide.data

import androidx.lifecycle.MutableLiveData

import ru.zalrolio.android.network.data.scene.SceneGroup

/**
 * Container of scene groups data
 */
class GroupsData : MutableLiveData<List<SceneGroup>>()
