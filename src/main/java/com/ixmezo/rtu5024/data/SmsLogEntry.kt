/*
 * One sms_log row; id 0 lets Room autogenerate a key, and timestamp orders the DAO's queries.
 */
package com.ixmezo.rtu5024.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sms_log")
data class SmsLogEntry(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val direction: SmsDirection,
    val text: String,
    val label: String,
    val timestamp: Long
)
