/*
 * Room DAO for the relay_state row with id 0: observeState streams it, getState reads it once, and
 * upsert inserts or updates a row by primary key.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface RelayStateDao {
    /**
     * Emits null while no row with id 0 exists, and emits again whenever the table changes.
     */
    @Query("SELECT * FROM relay_state WHERE id = 0")
    fun observeState(): Flow<RelayStateEntity?>

    @Query("SELECT * FROM relay_state WHERE id = 0")
    suspend fun getState(): RelayStateEntity?

    @Upsert
    suspend fun upsert(state: RelayStateEntity)
}
