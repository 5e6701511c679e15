/*
 * Room access to device_snapshot, with one row per position. upsert replaces that position's row,
 * delete removes one row, and clear empties the table.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceSnapshotDao {
    /**
     * Emits the rows sorted by position after each change.
     */
    @Query("SELECT * FROM device_snapshot ORDER BY position")
    fun observeAll(): Flow<List<DeviceSnapshotEntry>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: DeviceSnapshotEntry)

    @Query("DELETE FROM device_snapshot WHERE position = :position")
    suspend fun delete(position: Int)

    @Query("DELETE FROM device_snapshot")
    suspend fun clear()
}
