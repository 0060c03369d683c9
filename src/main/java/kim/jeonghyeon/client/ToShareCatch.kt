package kim.jeonghyeon.client

import kim.jeonghyeon.type.Resource
import kim.jeonghyeon.type.ResourceError
import kim.jeonghyeon.type.UnknownResourceError
import kotlinx.coroutines.flow.FlowCollector

/**
 * 由 [ToShareFlow] 內部使用的 catch 操作符，將 Throwable 包裹至 [Resource.Error] 內並作為 [Resource] 發射。
 */
internal suspend fun FlowCollector<Resource<*>>.emitCatchError(cause: Throwable) {
    // A ResourceError passes through unchanged; any other Throwable is wrapped, so downstream
    // always receives a ResourceError.
    val resourceError = if (cause is ResourceError) cause else UnknownResourceError(cause)
    emit(Resource.Error(resourceError))
}
