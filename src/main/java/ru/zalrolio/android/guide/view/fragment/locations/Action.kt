/*
 * Navigation action that a CurrentState can carry; POP_STACK is the only value.
 */
package ru.zalrolio.android.guide.view.fragment.locations

enum class Action {
    POP_STACK
}
