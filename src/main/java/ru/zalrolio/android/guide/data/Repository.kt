/*
 * Keeps the app's scene groups, scenes, excursions and media archives in holders resolved lazily
 * from Koin, and mirrors each list into preferences-backed caches. readFromCaches fills the
 * holders from those caches at startup, and update replaces all four lists and persists them. The
 * query methods read only the holders: groups and scenes link to a parent group by name, and
 * excursions link to scenes by scene name.
 */
package ru.zalrolio.android.guide.data

import android.content.Context
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import ru.zalrolio.android.guide.util.prefs.PreferencesHolder
import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.media.MediaArchive
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

class Repository : KoinComponent {
    /**
     * True only when all four cache reads returned a value or after update has finished; isLoaded
     * checks the holders directly while it is false.
     */
    var isCachesLoaded = false
        private set

    private val rootScope get() = getKoin()

    private val prefs by lazy { rootScope.get<PreferencesHolder>() }
    private val groupsData by lazy { rootScope.get<GroupsData>() }
    private val mediaArchivesData by lazy { rootScope.get<MediaArchivesData>() }
    private val excursionsData by lazy { rootScope.get<ExcursionsData>() }
    private val scenesData by lazy { rootScope.get<ScenesData>() }

    /**
     * A missing cache entry becomes an empty list rather than null, so queries return nothing
     * instead of failing, but any single missing entry leaves isCachesLoaded false.
     */
    fun readFromCaches(context: Context) {
        val allTagGroupWrapper = prefs.scenesGroupsPreferences.getOrSetNull(context)
        groupsData.value = allTagGroupWrapper ?: listOf()

        val excursionWrapper = prefs.excursionsWrapperPreferences.getOrSetNull(context)
        excursionsData.value = excursionWrapper ?: listOf()

        val scenesWrapper = prefs.scenesWrapperPreferences.getOrSetNull(context)
        scenesData.value = scenesWrapper ?: listOf()

        val mediaArchiveWrapper = prefs.mediaArchiveWrapperPreferences.getOrSetNull(context)
        mediaArchivesData.value = mediaArchiveWrapper ?: listOf()

        isCachesLoaded =
            allTagGroupWrapper != null && excursionWrapper != null && scenesWrapper != null && mediaArchiveWrapper != null
    }

    /**
     * With partial caches, this reports loaded only if every holder has a non-empty list; for
     * example, an empty media archive list alone makes this false.
     */
    fun isLoaded(): Boolean {
        if (!isCachesLoaded) {
            if (groupsData.value.isNullOrEmpty()) return false
            if (excursionsData.value.isNullOrEmpty()) return false
            if (scenesData.value.isNullOrEmpty()) return false
            if (mediaArchivesData.value.isNullOrEmpty()) return false
        }
        return true
    }

    /**
     * Runs on the main dispatcher; each holder is set before its cache is written, and the flag is
     * raised only after all four are stored.
     */
    suspend fun update(
        context: Context,
        groups: List<SceneGroup>,
        scenes: List<Scene>,
        excursions: List<Excursion>,
        media: List<MediaArchive>,
    ) = withContext(Dispatchers.Main) {
        groupsData.value = groups
        prefs.scenesGroupsPreferences.set(context, groups)

        scenesData.value = scenes
        prefs.scenesWrapperPreferences.set(context, scenes)

        excursionsData.value = excursions
        prefs.excursionsWrapperPreferences.set(context, excursions)

        mediaArchivesData.value = media
        prefs.mediaArchiveWrapperPreferences.set(context, media)

        isCachesLoaded = true
    }

    /**
     * The LinkedList copy keeps callers from changing the stored list.
     */
    fun getScenes(): List<Scene> = LinkedList(scenesData.value ?: arrayListOf())

    fun getGroups(): List<SceneGroup> = LinkedList(groupsData.value ?: arrayListOf())

    /**
     * A null group matches scenes whose parent is null, so it returns the top-level scenes.
     */
    fun getScenes(group: SceneGroup?): List<Scene> =
        LinkedList(scenesData.value.orEmpty().filter { it.parent == group?.name })

    fun getScenes(tag: SceneTag?): List<Scene> {
        // A null tag, or a tag without a name, gives an empty list without scanning.
        if (tag?.name == null) return listOf()
        return LinkedList(scenesData.value.orEmpty().filter { it.sceneTags?.contains(tag) == true })
    }

    fun getGroups(group: SceneGroup?): List<SceneGroup> =
        LinkedList(groupsData.value.orEmpty().filter { it.parent == group?.name })

    /**
     * Collects the group's own scenes and then those of every subgroup, recursively; the HashSet
     * drops scenes reached by more than one path.
     */
    fun getScenesWithSubGroupsScenes(group: SceneGroup?): Set<Scene> {
        val result = HashSet(getScenes(group))
        getGroups(group).forEach {
            result.addAll(getScenesWithSubGroupsScenes(it))
        }
        return result
    }

    fun group(scene: Scene?): SceneGroup? {
        val parent = scene?.parent ?: return null
        // The parent is found by name, and the first group with that name wins when names repeat.
        return groupsData.value?.firstOrNull { it.name == parent }
    }

    fun group(group: SceneGroup?): SceneGroup? {
        val parent = group?.parent ?: return null
        return groupsData.value?.firstOrNull { it.name == parent }
    }

    fun excursion(scene: Scene?): Excursion? {
        scene ?: return null
        // Returns the first excursion that lists a scene with the same name, and null if none
        // does.
        return excursionsData.value?.firstOrNull { excursion ->
            excursion.scenes?.any { it.name == scene.name } == true
        }
    }
}
