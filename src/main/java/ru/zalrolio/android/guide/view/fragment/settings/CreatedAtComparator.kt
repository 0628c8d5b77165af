/*
 * Orders items by their createdAt value, ascending, through compareValues; each argument is cast
 * to MediaArchive, so any other type, or null, throws.
 */
package ru.zalrolio.android.guide.view.fragment.settings

import java.util.Comparator
import ru.zalrolio.android.network.data.media.MediaArchive

internal class CreatedAtComparator<T> : Comparator<T> {

    override fun compare(o1: T?, o2: T?): Int {
        val firstData = o1 as MediaArchive
        val secondData = o2 as MediaArchive
        return compareValues(firstData.createdAt, secondData.createdAt)
    }
}
