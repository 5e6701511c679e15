/*
 * Reads and writes temporary_access rows by position: list queries return them in position order,
 * upsert replaces any row in the same slot, and transition performs a compare-and-set status
 * change.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TemporaryAccessDao {
    @Query("SELECT * FROM temporary_access ORDER BY position ASC")
    fun observeAll(): Flow<List<TemporaryAccess>>

    @Query("SELECT * FROM temporary_access ORDER BY position ASC")
    suspend fun getAll(): List<TemporaryAccess>

    @Query("SELECT * FROM temporary_access WHERE position = :position LIMIT 1")
    suspend fun get(position: Int): TemporaryAccess?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(access: TemporaryAccess)

    @Query("DELETE FROM temporary_access WHERE position = :position")
    suspend fun delete(position: Int)

    /**
     * Sets status and attemptedAt only while the row still has this token and the expected status;
     * timestamp defaults to now, and 0 updated rows means the slot is missing, holds another token
     * or has already left that status.
     */
    @Query(
        "UPDATE temporary_access " +
            "SET status = :status, attemptedAt = :timestamp " +
            "WHERE position = :position AND token = :token AND status = :expected"
    )
    suspend fun transition(
        position: Int,
        token: String,
        expected: String,
        status: String,
        timestamp: Long = System.currentTimeMillis()
    ): Int
}
