/*
 * Room stores the three enums as their constant names and reads them back with valueOf. valueOf
 * throws for a stored name that no longer exists, so renaming a constant breaks reading old rows.
 */
package com.ixmezo.rtu5024.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun fromValueSource(value: ValueSource): String = value.name
    @TypeConverter fun toValueSource(value: String): ValueSource = ValueSource.valueOf(value)

    @TypeConverter fun fromCallerMode(value: CallerMode): String = value.name
    @TypeConverter fun toCallerMode(value: String): CallerMode = CallerMode.valueOf(value)

    @TypeConverter fun fromSmsDirection(value: SmsDirection): String = value.name
    @TypeConverter fun toSmsDirection(value: String): SmsDirection = SmsDirection.valueOf(value)
}
