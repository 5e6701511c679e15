/*
 * Turns user choices into epoch-millisecond expiry times and formats zones for display. afterDays
 * adds calendar days in the caller's zone, while atDate and nextTime resolve local date-times
 * against the zone's rules and skip nonexistent gap times. The display helpers fall back to UTC.
 */
package com.ixmezo.rtu5024.expiry

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

object ExpiryTime {
    private val UTC: ZoneId = ZoneId.of("UTC")

    fun afterDays(now: ZonedDateTime, days: Int): Long {
        // Only 1 to 3,650 days are accepted; other values throw IllegalArgumentException.
        require(days in 1..3_650)
        return now.plusDays(days.toLong()).toInstant().toEpochMilli()
    }

    fun atDate(date: LocalDate, time: LocalTime, zone: ZoneId, offset: ZoneOffset? = null): Long {
        val local = date.atTime(time)
        val valid = zone.rules.getValidOffsets(local)
        require(valid.isNotEmpty()) { "This local time does not exist" }
        require(offset == null || offset in valid) { "Invalid offset for selected local time" }
        // In an overlap, two offsets are valid; without an explicit choice, the first one listed
        // is used.
        return ZonedDateTime.ofLocal(local, zone, offset ?: valid.first()).toInstant().toEpochMilli()
    }

    fun nextTime(now: ZonedDateTime, time: LocalTime): Long {
        for (day in 0..2) {
            val local = now.toLocalDate().plusDays(day.toLong()).atTime(time)
            // Tries today, tomorrow and the day after, returning the earliest valid instant after
            // now. A time skipped by a gap, or already past today, rolls to a later day.
            return now.zone.rules.getValidOffsets(local).map { ZonedDateTime.ofLocal(local, now.zone, it) }.filter { it.isAfter(now) }.minByOrNull { it.toInstant() }?.toInstant()?.toEpochMilli() ?: continue
        }
        error("No future occurrence")
    }

    fun displayZone(zoneId: String?): ZoneId = zoneId?.let { raw -> runCatching { ZoneId.of(raw) }.getOrNull() } ?: UTC
    /**
     * For the UTC fallback this yields "UTC (UTC+00:00)", because the zero offset's id "Z" is
     * rewritten.
     */
    fun zoneLabel(instant: Long, zone: ZoneId): String = zone.id + " (UTC" + Instant.ofEpochMilli(instant).atZone(zone).offset.id.let { if (it == "Z") "+00:00" else it } + ")"
}
