package com.ixmezo.rtu5024.data

import android.content.Context
import com.ixmezo.rtu5024.csv.CsvSyncStore

/**
 * Removes one gate completely: its registry entry, its own database, its
 * cached stores and its own preference files. The default gate is protected
 * and never removed.
 */
fun deleteGateData(context: Context, gate: String) {
    // Fails before anything is touched, so the default gate keeps all its data.
    require(gate != DEFAULT_GATE)
    GateRegistry.get(context).remove(gate)
    AppDatabase.forget(gate)
    context.deleteDatabase(gateDatabaseName(gate))
    RelayCredentialsStore.forget(gate)
    CsvSyncStore.forget(gate)
    GateSettingsStore.forget(gate)
    // Each gate has its own file for each of these three stores, named by gateStorageName.
    listOf("relay_credentials", "csv_sync", "gate_settings").forEach {
        context.deleteSharedPreferences(gateStorageName(it, gate))
    }
}
