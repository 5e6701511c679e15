/*
 * Room access to csv_imports, keyed by key. insert replaces any row with the same key, and status
 * rewrites only the status column.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CsvImportDao {
    /**
     * Newest imports come first, and the list is emitted again after each table change.
     */
    @Query("SELECT * FROM csv_imports ORDER BY createdAt DESC")
    fun observeRecent(): Flow<List<CsvImportEntry>>

    @Query("SELECT * FROM csv_imports")
    suspend fun getAll(): List<CsvImportEntry>

    /**
     * Returns null for an unknown key.
     */
    @Query("SELECT * FROM csv_imports WHERE `key` = :key")
    suspend fun get(key: String): CsvImportEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CsvImportEntry)

    /**
     * An unknown key updates no row.
     */
    @Query("UPDATE csv_imports SET status = :status WHERE `key` = :key")
    suspend fun status(key: String, status: String)
}
