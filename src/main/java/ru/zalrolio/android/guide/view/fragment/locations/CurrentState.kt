/*
 * Immutable snapshot of the locations navigation: the current screen, at most one selected group,
 * scene, excursion or tag, and an optional navigation action. The flags are computed once at
 * construction, and init rejects any instance with more than one selection.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

data class CurrentState(
    val currentScreen: CurrentScreen,
    val group: SceneGroup? = null,
    val scene: Scene? = null,
    val excursion: Excursion? = null,
    val tag: SceneTag? = null,
    val navigationAction: Action? = null
) {
    /**
     * True only when no selection is set; a state holding just a navigationAction still counts as
     * top-level.
     */
    val isTopLevel = scene == null && group == null && tag == null && excursion == null
    val isScene = scene != null
    val isGroup = group != null
    val isTag = tag != null
    val isExcursion = excursion != null

    init {
        // At most one of group, scene, tag and excursion may be set
        require(
            listOfNotNull(group, scene, tag, excursion).size <= 1
        ) {
            "Group and scene is not null"
        }
    }
}
