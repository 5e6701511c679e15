/*
 * Room access to authorized_numbers, which holds at most one row per position. It offers reads as
 * a list or as a Flow that emits again after each table change, plus replace-on-conflict writes
 * and deletes by position.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuthorizedNumberDao {
    @Query("SELECT * FROM authorized_numbers ORDER BY position")
    fun observeAll(): Flow<List<AuthorizedNumber>>

    @Query("SELECT * FROM authorized_numbers ORDER BY position")
    suspend fun getAll(): List<AuthorizedNumber>

    /**
     * Returns null when no number is stored at that position.
     */
    @Query("SELECT * FROM authorized_numbers WHERE position = :position")
    suspend fun getByPosition(position: Int): AuthorizedNumber?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: AuthorizedNumber)

    /**
     * Deleting a position that holds no row changes nothing.
     */
    @Query("DELETE FROM authorized_numbers WHERE position = :position")
    suspend fun deleteByPosition(position: Int)
}
