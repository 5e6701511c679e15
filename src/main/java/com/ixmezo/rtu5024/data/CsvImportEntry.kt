package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Eintrag aus einem CSV-Import.
 */
@Entity(tableName = "csv_imports")
data class CsvImportEntry(
    @PrimaryKey val key: String,
    val source: String,
    val phone: String,
    val expiresAt: Long,
    val position: Int,
    val status: String,
    val createdAt: Long,
)
