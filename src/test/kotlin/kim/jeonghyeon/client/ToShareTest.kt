package kim.jeonghyeon.client

import kim.jeonghyeon.type.ResourceError
import kim.jeonghyeon.type.UnknownResourceError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ToShareTest {
    @Test
    fun collectorsShareOneUpstreamRun() = runBlocking {
        val scope = CoroutineScope(coroutineContext + Job())
        var runs = 0
        val started = CompletableDeferred<Unit>()
        val shared = flow { runs++; started.await(); emit(1); emit(2) }.toShare(scope)
        val first = async(start = CoroutineStart.UNDISPATCHED) { shared.take(2).toList() }
        val second = async(start = CoroutineStart.UNDISPATCHED) { shared.take(2).toList() }
        started.complete(Unit)
        withTimeout(10_000) {
            assertEquals(listOf(1, 2), first.await())
            assertEquals(listOf(1, 2), second.await())
        }
        assertEquals(1, runs)
        scope.cancel()
    }

    private fun CoroutineScope.cancel() = coroutineContext[Job]!!.cancel()

    @Test
    fun upstreamErrorsReachCollectorAsResourceError() = runBlocking {
        val resourceError = ResourceError("gone")
        val other = IllegalStateException("broken")
        for (thrown in listOf(resourceError, other)) {
            val scope = CoroutineScope(coroutineContext + Job())
            val caught = runCatching { flow<Int> { throw thrown }.toShare(scope).first() }.exceptionOrNull()
            if (thrown is ResourceError) assertSame(thrown, caught) else assertSame(thrown, (caught as UnknownResourceError).cause)
            scope.cancel()
        }
    }
}
