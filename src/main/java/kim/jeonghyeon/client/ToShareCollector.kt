/*
 * Unwraps a stream of Resource values for a downstream collector: each Success passes its value
 * on, and any other Resource stops collection by throwing its error.
 */
package kim.jeonghyeon.client

import kim.jeonghyeon.type.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * 由 [ToShareFlow] 內部使用的 [FlowCollector]。
 */
internal class ToShareCollector<T : Any>(
    private val collector: FlowCollector<T>,
    private val outer: ToShareFlow<T>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a Resource fails this cast with ClassCastException.
        when (val resource = value as Resource<*>) {
            is Resource.Success -> {
                @Suppress("UNCHECKED_CAST")
                val v = resource.value as T
                collector.emit(v)
            }

            else -> {
                throw resource.error()
            }
        }
    }
}
