package com.ixmezo.rtu5024.csv

/**
 * The CSV sync settings of one gate and the result of its last run, as [CsvSyncStore] keeps them.
 *
 * @param zoneId Time zone for CSV times without an offset.
 * @param relay Relay number the sync was enabled for.
 * @param generation Changes on every enable / disable, so results of an older run are dropped.
 * @param lastCheckedMillis When a run last reported (epoch milliseconds, 0 = never).
 * @param status OFF, READY, RUNNING, OK, NETWORK, INVALID, BLOCKED or ERROR.
 */
data class CsvSyncConfig(
    val url: String,
    val enabled: Boolean,
    val first: Int,
    val last: Int,
    val zoneId: String,
    val relay: String,
    val generation: String,
    val lastCheckedMillis: Long,
    val status: String,
    val granted: Int,
    val updated: Int,
    val conflicts: Int,
) {
    /** SHA-256 of the URL: marks the journal rows and timers that this source created. */
    val source: String get() = CsvAccessRow.hash(url)
}
