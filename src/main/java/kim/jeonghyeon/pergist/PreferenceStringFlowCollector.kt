/*
 * Runs each incoming query and passes its single row's value downstream, or null when no row
 * matches.
 */
package kim.jeonghyeon.pergist

import com.squareup.sqldelight.Query
import kim.jeonghyeon.db.PreferenceForAll
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceStringFlowCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Query<PreferenceForAll>> {

    override suspend fun emit(value: Query<PreferenceForAll>) {
        // If the query returns more than one row, executeAsOneOrNull throws.
        collector.emit(value.executeAsOneOrNull()?.value)
    }
}
