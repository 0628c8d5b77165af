package ru.zalrolio.android.guide.view.fragment.locations

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.Stack
import ru.zalrolio.android.guide.data.Repository

/**
 * Holds the navigation states of a locations screen; observers act on the top of the stack.
 */
class LocationsViewModel(private val repository: Repository) : ViewModel() {

    val mutableCurrentState = MutableLiveData<Stack<CurrentState>>()

    fun update(state: CurrentState) {
        val stack = mutableCurrentState.value ?: Stack()
        stack.push(state)
        mutableCurrentState.value = stack
    }

    fun topValue(): CurrentState? = mutableCurrentState.value?.takeIf { it.isNotEmpty() }?.peek()

    /**
     * A scene goes to its group and a group to its parent group. Without a parent, and for a tag
     * or an excursion, the top level of the screen is shown.
     */
    fun toParentTour(screen: CurrentScreen) {
        val current = topValue()
        val parent = when {
            current?.scene != null -> repository.group(current.scene)
            current?.group != null -> repository.group(current.group)
            else -> null
        }
        update(CurrentState(screen, group = parent, navigationAction = Action.POP_STACK))
    }
}
