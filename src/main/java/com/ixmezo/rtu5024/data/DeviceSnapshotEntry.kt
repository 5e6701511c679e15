package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Zuletzt vom Gerät gelesener Stand eines Speicherplatzes.
 */
@Entity(tableName = "device_snapshot")
data class DeviceSnapshotEntry(
    @PrimaryKey val position: Int,
    val phoneNumber: String?, // null = leer
    val queriedAt: Long,
)
