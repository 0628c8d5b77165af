/*
 * Resolves MediaArchivesData from the Koin container reachable through the given component each
 * time it is invoked. The stored qualifier and parameter factory are passed on unchanged, and
 * whether a call returns a shared or a fresh instance depends on the Koin definition.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import ru.zalrolio.android.guide.data.MediaArchivesData

internal class MediaArchivesDataInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) :
    Function0<MediaArchivesData> {

    override fun invoke(): MediaArchivesData =
        callbacks.getKoin().get(MediaArchivesData::class, qualifier, parameters)

}
