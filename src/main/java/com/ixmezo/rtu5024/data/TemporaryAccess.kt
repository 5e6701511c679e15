/*
 * Temporary_access row keyed by position, one per slot; status starts SCHEDULED, and transition
 * updates match token and current status.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "temporary_access")
data class TemporaryAccess(
    @PrimaryKey
    val position: Int,
    val phoneNumber: String,
    val relayNumber: String,
    val expiresAt: Long,
    val token: String,
    val status: String = "SCHEDULED",
    val attemptedAt: Long? = null,
    val zoneId: String? = null,
    val sourceKey: String? = null
)
