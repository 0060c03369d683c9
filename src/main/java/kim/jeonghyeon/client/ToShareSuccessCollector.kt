/*
 * Wraps every emitted value, null included, in Resource.Success before passing it to the
 * downstream Resource collector.
 */
package kim.jeonghyeon.client

import kim.jeonghyeon.type.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * 由 [ToShareSuccessFlow] 內部使用的 [FlowCollector]。
 */
internal class ToShareSuccessCollector<T : Any>(
    private val collector: FlowCollector<Resource<*>>,
    private val outer: ToShareSuccessFlow<T>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(Resource.Success(value))
    }
}
