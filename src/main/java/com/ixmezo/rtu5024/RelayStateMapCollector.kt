package com.ixmezo.rtu5024

import com.ixmezo.rtu5024.data.RelayStateEntity
import kotlinx.coroutines.flow.FlowCollector

class RelayStateMapCollector<T>(
    private val collector: FlowCollector<RelayStateEntity>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null values become a default RelayStateEntity, so downstream never receives null.
        collector.emit(value as RelayStateEntity? ?: RelayStateEntity())
    }
}
