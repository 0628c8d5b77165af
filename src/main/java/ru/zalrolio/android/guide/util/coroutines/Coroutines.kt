/*
 * Launches coroutines in GlobalScope with a handler that prints and rethrows uncaught exceptions.
 */
package ru.zalrolio.android.guide.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
    throwable.printStackTrace()
    // Rethrowing lets the failure propagate past this handler instead of ending with the printed
    // trace.
    throw throwable
}

// Launches in GlobalScope regardless of the receiver scope
fun CoroutineScope.handled(context: CoroutineContext = Dispatchers.Default,
                           start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
    // Adding the handler last replaces any handler in the passed context, and the job is not
    // cancelled along with the receiver scope.
    return GlobalScope.launch(context + exceptionHandler, start, block)
}
