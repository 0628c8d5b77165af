package ru.zalrolio.android.guide.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.zalrolio.android.guide.AppTestSupport
import ru.zalrolio.android.guide.view.fragment.locations.Action
import ru.zalrolio.android.guide.view.fragment.locations.CurrentScreen.TAGS
import ru.zalrolio.android.guide.view.fragment.locations.CurrentScreen.TOURS
import ru.zalrolio.android.guide.view.fragment.locations.CurrentState
import ru.zalrolio.android.guide.view.fragment.locations.LocationsViewModel
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.data.excursion.ExcursionsWrapper
import ru.zalrolio.android.network.data.media.MediaArchiveWrapper
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroups
import ru.zalrolio.android.network.data.scene.SceneTag
import ru.zalrolio.android.network.data.scene.ScenesWrapper

/** Rules of the data layer the locations and excursions screens rest on, on the sample data. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest : AppTestSupport() {

    private val koin get() = GlobalContext.get()
    private val repository get() = koin.get<Repository>()

    private fun <T> sample(name: String, type: Class<T>): T =
        Network.fromJson(File("stubs/api-data/c3a013fd/$name.json").readText(), type)

    /**
     * Parsed on first use, once per test instance.
     */
    private val groups by lazy { sample("scene_groups", SceneGroups::class.java).groups }
    private val scenes by lazy { sample("scenes", ScenesWrapper::class.java).scenes!! }

    private fun group(name: String) = groups.first { it.name == name }
    private fun scene(name: String) = scenes.first { it.name == name }
    private fun Collection<Scene>.names() = map { it.name }.toSet()

    private fun load(scenes: List<Scene> = this.scenes) {
        koin.get<GroupsData>().value = groups
        koin.get<ScenesData>().value = scenes
        koin.get<ExcursionsData>().value = sample("excursions", ExcursionsWrapper::class.java).excursions
    }

    @Test
    fun repositoryQueries() {
        val nameless = SceneTag(null, "Без имени")
        // boat is a copy of pier with only its name and tags changed, so it stays in pier's group
        // and appears among monastery's scenes, while its only tag is the nameless one.
        load(scenes + scene("pier").copy(name = "boat", sceneTags = listOf(nameless)))
        // A group's scenes include those of its sub-groups
        assertEquals(setOf("nikolsky", "allsaints", "voskresensky", "gethsemane"),
            repository.getScenesWithSubGroupsScenes(group("sketes")).names())
        assertEquals(setOf("sobor", "pier", "garden", "boat"), repository.getScenesWithSubGroupsScenes(group("monastery")).names())
        // A tag without a name has no scenes, even one carrying it
        assertEquals(emptyList<Scene>(), repository.getScenes(nameless))
        // A newly built tag is enough to query by; the four temples come from different groups.
        assertEquals(setOf("sobor", "nikolsky", "allsaints", "voskresensky"), repository.getScenes(SceneTag("temples", "Храмы")).names())
        // Parent group of a scene and of a group; a top group has none
        assertEquals(group("new_jerusalem"), repository.group(scene("gethsemane")))
        assertEquals(group("sketes"), repository.group(group("new_jerusalem")))
        assertNull(repository.group(group("sketes")))
        // The excursion is found by the scene's name
        assertEquals(2, repository.excursion(scene("gethsemane").copy(title = "Другое"))?.id)
        assertNull(repository.excursion(scene("pier").copy(name = "boat")))
    }

    @Test
    fun loadedOnlyWithEveryList() {
        // isLoaded is false when empty and still false after groups, scenes and excursions; it
        // turns true only once media archives are set as well.
        assertFalse(repository.isLoaded())
        load()
        assertFalse(repository.isLoaded())
        koin.get<MediaArchivesData>().value = sample("media_archives", MediaArchiveWrapper::class.java).mediaArchives
        assertTrue(repository.isLoaded())
    }

    @Test
    fun scenesDataFindsByNameAndCoordinates() {
        val data = koin.get<ScenesData>()
        // Two extra scenes come first, one with a missing latitude and one whose latitude cannot
        // parse. Coordinate lookups must pass them without failing, while lookup by name still
        // finds noLat.
        data.value = listOf(scene("pier").copy(name = "noLat", lat = null), scene("pier").copy(name = "badLat", lat = "север")) + scenes
        assertEquals(scene("nikolsky"), data.scene("nikolsky"))
        // Each pair is a sample scene's coordinates.
        assertEquals(scene("nikolsky"), data.scene(61.3779 to 30.97))
        assertEquals(scene("pier"), data.scene(61.3862 to 30.9415))
        assertEquals("noLat", data.scene("noLat")?.name)
        // A new list replaces both indexes
        data.value = listOf(scene("sobor"))
        assertNull(data.scene("nikolsky"))
        assertNull(data.scene(61.3779 to 30.97))
        // After the replacement, only sobor is found by either key.
        assertEquals(scene("sobor"), data.scene(61.3838 to 30.9461))
    }

    @Test
    fun stateHoldsOneSelectionAndBackGoesToParentGroup() {
        val tag = SceneTag("temples", "Храмы")
        // A state may hold only one selection: a group together with a scene is rejected when it
        // is built, and copy goes through the same check.
        assertThrows(IllegalArgumentException::class.java) { CurrentState(TOURS, group = group("sketes"), scene = scene("pier")) }
        assertThrows(IllegalArgumentException::class.java) { CurrentState(TAGS, tag = tag).copy(scene = scene("pier")) }
        // TOURS with no selection is top level; a selected tag is not.
        assertTrue(CurrentState(TOURS).isTopLevel)
        assertFalse(CurrentState(TAGS, tag = tag).isTopLevel)

        load()
        val model = LocationsViewModel(repository)
        model.update(CurrentState(TOURS, scene = scene("gethsemane")))
        // Each step goes back to the parent, and the test reads the state on top: from gethsemane
        // it is new_jerusalem, then sketes, then no group.
        val parents = (1..3).map { model.toParentTour(TOURS); model.topValue()!! }
        assertEquals(listOf(group("new_jerusalem"), group("sketes"), null), parents.map { it.group })
        assertTrue(parents.all { it.navigationAction == Action.POP_STACK && it.currentScreen == TOURS })
        // From a tag back is the top of the screen
        model.update(CurrentState(TAGS, tag = tag))
        // Going back from a tag on TAGS leaves a top-level state instead of a parent group.
        model.toParentTour(TAGS)
        assertTrue(model.topValue()!!.isTopLevel)
    }
}
