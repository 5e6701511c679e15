/*
 * A flow that passes on the source's relay states, replacing each null with a default entity via
 * RelayStateMapCollector.
 */
package com.ixmezo.rtu5024

import com.ixmezo.rtu5024.data.RelayStateEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelayStateMapFlow(
    private val source: Flow<RelayStateEntity?>
) : Flow<RelayStateEntity> {
    override suspend fun collect(collector: FlowCollector<RelayStateEntity>) {
        source.collect(RelayStateMapCollector(collector))
    }
}
