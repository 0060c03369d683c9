/*
 * Turns a flow of preference queries into a flow of string values. Collection is passed upstream,
 * and each query is mapped by PreferenceStringFlowCollector.
 */
package kim.jeonghyeon.pergist

import com.squareup.sqldelight.Query
import kim.jeonghyeon.db.PreferenceForAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceStringFlow(private val upstream: Flow<Query<PreferenceForAll>>) :
    Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PreferenceStringFlowCollector(collector))
    }
}
