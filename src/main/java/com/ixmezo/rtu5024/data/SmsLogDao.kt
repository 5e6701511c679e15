package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsLogDao {
    /**
     * Emits only the newest 500 rows and deletes none of the older ones.
     */
    @Query("SELECT * FROM sms_log ORDER BY timestamp DESC LIMIT 500")
    fun observeRecent(): Flow<List<SmsLogEntry>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: SmsLogEntry)

    /**
     * The literal must match the SmsDirection constant name.
     */
    @Query("SELECT * FROM sms_log WHERE direction = 'GESENDET' ORDER BY timestamp DESC LIMIT 1")
    suspend fun lastSent(): SmsLogEntry?

    @Query(
        "SELECT * FROM sms_log " +
            "WHERE direction = 'EMPFANGEN' AND text LIKE :textPattern AND timestamp >= :since " +
            "ORDER BY timestamp DESC LIMIT 1"
    )
    /**
     * textPattern is used as a LIKE pattern against text, not the label column, so callers supply
     * any wildcards. since is inclusive.
     */
    suspend fun lastReceived(textPattern: String, since: Long): SmsLogEntry?

    @Delete
    suspend fun delete(entry: SmsLogEntry)
}
