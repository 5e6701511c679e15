package com.ixmezo.rtu5024.csv

/** Rows parsed from [url] with [zoneId] as the default zone, shown before the sync is enabled. */
data class CsvPreview(val url: String, val zoneId: String, val rows: List<CsvAccessRow>)
