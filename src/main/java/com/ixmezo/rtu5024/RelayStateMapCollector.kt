/*
 * Wraps a collector so that each null relay state reaches it as a default RelayStateEntity
 * instead.
 */
package com.ixmezo.rtu5024

import com.ixmezo.rtu5024.data.RelayStateEntity
import kotlinx.coroutines.flow.FlowCollector

class RelayStateMapCollector(
    private val collector: FlowCollector<RelayStateEntity>
) : FlowCollector<RelayStateEntity?> {
    override suspend fun emit(value: RelayStateEntity?) {
        collector.emit(value ?: RelayStateEntity())
    }
}
