package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Eine autorisierte Mobilnummer je Speicherplatz.
 */
@Entity(tableName = "authorized_numbers")
data class AuthorizedNumber(
    @PrimaryKey val position: Int,
    val name: String,
    val phoneNumber: String,
    val source: ValueSource,
    val updatedAt: Long,
)
