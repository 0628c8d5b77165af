/*
 * Contract for a fragment that takes the scene groups and the full scenes wrapper together in one
 * setData call.
 */
package ru.zalrolio.android.guide.view.fragment.locations

import ru.zalrolio.android.network.data.scene.SceneGroups
import ru.zalrolio.android.network.data.scene.ScenesWrapper

interface LocationsDataFragment {

    fun setData(groups: SceneGroups, allScenes: ScenesWrapper)

}
