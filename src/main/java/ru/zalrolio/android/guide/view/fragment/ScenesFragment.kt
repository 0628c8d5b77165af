/*
 * Callback contract for a scenes screen: it is notified when an excursion, group, scene or tag is
 * chosen or a scene is updated, and it also handles excursion mode, going back and VR state.
 */
package ru.zalrolio.android.guide.view.fragment

import ru.zalrolio.android.network.data.excursion.Excursion
import ru.zalrolio.android.network.data.scene.Scene
import ru.zalrolio.android.network.data.scene.SceneGroup
import ru.zalrolio.android.network.data.scene.SceneTag

interface ScenesFragment {
    fun onExcursion(excursion: Excursion)
    fun onGroup(group: SceneGroup)
    fun onScene(scene: Scene)
    fun onTag(tag: SceneTag)
    fun onSceneUpdated(scene: Scene)
    fun isExcursion(): Boolean
    fun goBack()
    fun changeVrState(opened: Boolean)
}
