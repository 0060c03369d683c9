/*
 * Runs a suspending block on the IO dispatcher, letting callers add further context elements to
 * it.
 */
package kim.jeonghyeon.extension

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> withIoDispatcher(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> T
): T {
    // The caller's context is added after Dispatchers.IO, so a dispatcher passed in context
    // replaces IO.
    return withContext(Dispatchers.IO + context, block)
}
