/*
 * Holds relay settings as one Room row in relay_state: caller mode, relay time and notification
 * flag each carry their own ValueSource and optional timestamp, beside the last raw signal text.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "relay_state")
data class RelayStateEntity(
    @PrimaryKey
    val id: Int = 0,
    val callerMode: CallerMode = CallerMode.UNBEKANNT,
    val callerModeSource: ValueSource = ValueSource.UNKNOWN,
    val callerModeUpdatedAt: Long? = null,
    val relayTimeSeconds: Double? = null,
    val relayTimeSource: ValueSource = ValueSource.UNKNOWN,
    val relayTimeUpdatedAt: Long? = null,
    val notificationEnabled: Boolean? = null,
    val notificationSource: ValueSource = ValueSource.UNKNOWN,
    val notificationUpdatedAt: Long? = null,
    val lastSignalRaw: String? = null,
    val lastSignalUpdatedAt: Long? = null
)
