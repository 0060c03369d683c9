package kim.jeonghyeon.client

import kim.jeonghyeon.type.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

/**
 * Shares this flow in [scope] among its collectors: the upstream runs once while any collects, and
 * its error reaches each collector as a ResourceError.
 */
fun <T : Any> Flow<T>.toShare(scope: CoroutineScope): Flow<T> = ToShareFlow(this, scope)

internal class ToShareFlow<T : Any>(upstream: Flow<T>, scope: CoroutineScope) : Flow<T> {
    private val shared = ToShareSuccessFlow(upstream).shareIn(scope, SharingStarted.WhileSubscribed(), 1)

    override suspend fun collect(collector: FlowCollector<T>) {
        shared.collect(ToShareCollector(collector, this))
    }
}

internal class ToShareSuccessFlow<T : Any>(private val upstream: Flow<T>) : Flow<Resource<*>> {
    override suspend fun collect(collector: FlowCollector<Resource<*>>) {
        flow { upstream.collect(ToShareSuccessCollector(this, this@ToShareSuccessFlow)) }
            .catch { emitCatchError(it) }
            .collect(collector)
    }
}
