/*
 * Converts uploaded CSV text into validated access rows and fails the whole import with a
 * CsvImportException at the first bad row. parse checks the size and the header, then converts
 * each record that records splits out with a quote-aware state machine. The sets of seen phones
 * and positions last across all rows, so a duplicate anywhere in the file is rejected.
 */
package com.ixmezo.rtu5024.csv

import com.ixmezo.rtu5024.expiry.ExpiryTime
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object CsvAccessParser {
    const val MAX_BYTES = 256 * 1024

    fun parse(text: String, defaultZone: ZoneId, maxUsers: Int = 200): List<CsvAccessRow> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_BYTES) throw CsvImportException()
        val clean = text.removePrefix("\uFEFF")
        val header = clean.lineSequence().firstOrNull().orEmpty()
        // Semicolon wins only if the first line has more of them than commas.
        val delimiter = if (header.count { it == ';' } > header.count { it == ',' }) ';' else ','
        // Rows whose fields are all blank are dropped before counting, so later error line numbers
        // count records, not physical lines.
        val records = records(clean, delimiter).filterNot { it.all(String::isBlank) }
        // One header plus at most maxUsers data rows is allowed; with the default of 200, up to
        // 201 records pass.
        if (records.isEmpty() || records.size > maxUsers + 1) throw CsvImportException()
        val keys = records.first().map { it.trim().lowercase(Locale.ROOT) }
        if (keys.distinct().size != keys.size || !keys.containsAll(listOf("phone", "expires_at")) || keys.any { it !in setOf("name", "phone", "expires_at", "timezone", "position") }) throw CsvImportException(1)
        val phones = linkedSetOf<String>()
        val positions = linkedSetOf<Int>()
        return records.drop(1).mapIndexed { index, values ->
            val line = index + 2
            if (values.size != keys.size) throw CsvImportException(line)
            val row = keys.zip(values.map(String::trim)).toMap()
            // Only spaces are removed and a leading 00 becomes +, so "0049 151 234567" becomes
            // "+49151234567", which passes the 6-to-15-digit check.
            val phone = row["phone"].orEmpty().replace(" ", "").replaceFirst(Regex("^00"), "+")
            if (!phone.matches(Regex("\\+[1-9][0-9]{5,14}")) || !phones.add(phone)) throw CsvImportException(line)
            try {
                val timeText = row["expires_at"].orEmpty()
                val zonedOffset = runCatching { OffsetDateTime.parse(timeText, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }.getOrNull()
                // A timezone column wins; otherwise a zero offset becomes the UTC zone, any other
                // offset is used as is, and a plain local time falls back to defaultZone.
                val zone = if (row["timezone"].isNullOrBlank()) (zonedOffset?.offset?.let { if (it == ZoneOffset.UTC) ZoneId.of("UTC") else it }
                    ?: defaultZone) else ZoneId.of(row["timezone"]!!)
                // An explicit offset must be valid in the given time zone; a local time must map to exactly one instant.
                val expires = if (zonedOffset != null) {
                    if (!row["timezone"].isNullOrBlank() && zonedOffset.offset !in zone.rules.getValidOffsets(zonedOffset.toLocalDateTime())) throw CsvImportException(line)
                    zonedOffset.toInstant().toEpochMilli()
                } else {
                    val local = LocalDateTime.parse(timeText, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    // A local time in a gap has no valid offset and one in an overlap has two, so
                    // both are rejected.
                    if (zone.rules.getValidOffsets(local).size != 1) throw CsvImportException(line)
                    ExpiryTime.atDate(local.toLocalDate(), local.toLocalTime(), zone)
                }
                // Non-numeric text throws and is wrapped below as this line's error; out-of-range
                // or repeated positions become null and are rejected on the next check.
                val position = row["position"]?.takeIf(String::isNotBlank)?.toInt()?.takeIf { it in 1..maxUsers && positions.add(it) }
                val name = row["name"].orEmpty().takeIf { it.length <= 120 }
                if (row["position"]?.isNotBlank() == true && position == null || name == null) throw CsvImportException(line)
                CsvAccessRow(name, phone, expires, zone.id, position)
            } catch (e: CsvImportException) { throw e } catch (e: Exception) { throw CsvImportException(line) }
        }
    }

    private fun records(text: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val current = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var quoteClosed = false
        var i = 0
        fun finishField() {
            current += field.toString(); field.setLength(0); quoteClosed = false
        }
        fun finishRow() {
            finishField()
            rows += current.toList()
            current.clear()
        }
        while (i < text.length) {
            val ch = text[i]
            when {
                // A doubled quote inside a quoted field stands for one literal quote.
                quoted && ch == '"' -> if (text.getOrNull(i + 1) == '"') { field.append('"'); i++ } else { quoted = false; quoteClosed = true }
                quoted -> field.append(ch)
                // A quote may only open an empty field; errors here report completed rows plus
                // one, counting blank rows too.
                ch == '"' -> if (field.isNotEmpty() || quoteClosed) throw CsvImportException(rows.size + 1) else quoted = true
                ch == delimiter -> finishField()
                ch == '\n' -> finishRow()
                // CRLF is consumed as one break; a lone CR also ends a row.
                ch == '\r' -> { finishRow(); if (text.getOrNull(i + 1) == '\n') i++ }
                // Only whitespace may follow a closing quote before the next delimiter.
                quoteClosed && !ch.isWhitespace() -> throw CsvImportException(rows.size + 1)
                !quoteClosed -> field.append(ch)
            }
            i++
        }
        if (quoted) throw CsvImportException(rows.size + 1)
        // Flushes a last row that has no trailing newline; after a final newline everything is
        // already empty, so no extra row appears.
        if (field.isNotEmpty() || current.isNotEmpty() || quoteClosed) finishRow()
        return rows
    }
}
