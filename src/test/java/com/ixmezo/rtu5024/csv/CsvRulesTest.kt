/*
 * Tests CSV import in three layers. `CsvAccessParser` turns text into `CsvAccessRow` values or
 * throws `CsvImportException` naming a line. `CsvImportPolicy` picks one action per row from the
 * journal flag, any existing access and the clock. `CsvImportEngine` fetches a file from a local
 * HTTP server and writes grants into the gate database. `fault` reduces each parse to a short
 * string so many cases fit in one assertion.
 */
package com.ixmezo.rtu5024.csv

import com.ixmezo.rtu5024.RELAY
import com.ixmezo.rtu5024.configuredGate
import com.ixmezo.rtu5024.csv.CsvImportPolicy.Action
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.time.ZoneId
import java.time.ZonedDateTime

/** CsvAccessParser, CsvImportPolicy and CsvImportEngine's slot choice and cap. */
@RunWith(RobolectricTestRunner::class)
class CsvRulesTest {
    /**
     * Zone used for rows that give neither a timezone nor an offset.
     */
    private val berlin = ZoneId.of("Europe/Berlin")

    private fun ms(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    /** The line [CsvImportException] names, "ok" when the text parses, "file" for the whole file. */
    private fun fault(csv: String, maxUsers: Int = 200) =
        try { CsvAccessParser.parse(csv, berlin, maxUsers); "ok" } catch (e: CsvImportException) { e.line?.toString() ?: "file" }

    @Test
    fun parserReadsDelimitersQuotesAndZones() {
        // Covers a BOM, CRLF, a blank line, a quoted field holding a semicolon and doubled quotes,
        // a quoted newline with a space after the closing quote, an empty zone, a `Z` time and an
        // explicit zone.
        val semicolons = "\uFEFFname;phone;expires_at;position;timezone\r\n" +
            "\"Doe; \"\"Jo\"\"\";0049 170 1111111;2030-06-01T12:00:00;3;\r\n\r\n" +
            "\"Two\nlines\" ;+491702222222;2030-06-01T12:00:00Z;;\n" +
            "Ny;+491703333333;2030-06-01T12:00:00;;America/New_York"
        // Trace: Berlin 12:00 in June is 10:00Z, and the phone `0049 170 1111111` becomes
        // `+491701111111`. A `Z` time keeps the zone `UTC`. New York in June is UTC-4, so 12:00
        // there is 16:00Z.
        assertEquals(
            listOf(
                CsvAccessRow("Doe; \"Jo\"", "+491701111111", ms("2030-06-01T10:00:00Z"), "Europe/Berlin", 3),
                CsvAccessRow("Two\nlines", "+491702222222", ms("2030-06-01T12:00:00Z"), "UTC"),
                CsvAccessRow("Ny", "+491703333333", ms("2030-06-01T16:00:00Z"), "America/New_York"),
            ),
            CsvAccessParser.parse(semicolons, berlin),
        )
        // Commas (more of them than semicolons in the header); an offset without a zone column is the zone.
        assertEquals(
            listOf(CsvAccessRow("a;b", "+491704444444", ms("2030-06-01T11:00:00Z"), "+01:00")),
            CsvAccessParser.parse("name,phone,expires_at\n\"a;b\",+491704444444,2030-06-01T12:00:00+01:00\n", berlin),
        )
        // An offset settles an overlap but must be one the zone has then; local times in the gap
        // or the overlap are rejected, as is an unknown zone.
        assertEquals(listOf("ok", "2", "2", "2", "2"), listOf("2030-10-27T02:30:00+01:00,Europe/Berlin",
            "2030-06-01T12:00:00+01:00,Europe/Berlin", "2030-03-31T02:30:00,", "2030-10-27T02:30:00,", "2030-06-01T12:00:00,Mars/Base",
        ).map { fault("phone,expires_at,timezone\n+491701111111,$it") })
    }

    @Test
    fun parserRejectsBadFilesAndRows() {
        val head = "name,phone,expires_at,position\n"
        val t = "2030-06-01T12:00:00"
        val row = ",+491701111111,$t,"
        fun rows(vararg r: String) = head + r.joinToString("\n")
        assertEquals(
            listOf("1", "1", "1", "2", "2", "2", "2", "3", "2", "2", "3", "2", "3", "file"),
            listOf(
                "phone\n+49170", "phone,expires_at,phone\n", "phone,expires_at,note\n", // header
                rows(",+4917\"0\",x,"), rows("\"x$row"), rows("\"x\"y$row"), // quotes only around a whole field
                rows(",+0491701111111,$t,"), rows(row, ",0049 170 1111111,2030-07-01T12:00:00,"), // phones
                rows(row + "x"), rows(row + "201"), rows(row + "1", ",+491702222222,$t,1"), // positions
                rows("x".repeat(121) + row), rows(row, ",+491702222222,$t"), // name, columns
                rows(row, row.replace("111", "222"), row.replace("111", "333")), // more rows than maxUsers (2)
            ).mapIndexed { i, csv -> fault(csv, if (i == 13) 2 else 200) },
        )
        // MAX_BYTES counts UTF-8 bytes, not characters.
        val padding = "\u00A0\n".repeat(CsvAccessParser.MAX_BYTES / 3 + 1)
        assertEquals(listOf("ok", "file"), listOf(rows(row, ""), rows(row, padding)).map { fault(it) })
    }

    @Test
    fun policyDecidesEachPath() {
        val now = 1_000_000L
        val row = CsvAccessRow("", "+491701111111", now + 10, "UTC")
        // Carries `sourceKey` "src", the same key `act` passes, so it counts as this source's own
        // entry.
        val own = TemporaryAccess(4, row.phone, "+491709990000", now + 10, "t", sourceKey = "src")
        fun act(journaled: Boolean = false, r: CsvAccessRow = row, existing: TemporaryAccess? = null, permanent: Boolean = false) =
            CsvImportPolicy.action(journaled, r, existing, "src", permanent, now)
        // Trace: journaled rows are skipped. Expiring exactly at `now` is skipped, and the
        // `permanent` flag gives a conflict. An existing entry without this source's key
        // conflicts. One with the same expiry is skipped and one with a different expiry is
        // updated. A `SENT` entry is updated. A `FAILED` entry whose row already expired is
        // skipped.
        assertEquals(
            listOf(Action.SKIP, Action.SKIP, Action.CONFLICT, Action.GRANT, Action.CONFLICT, Action.SKIP, Action.UPDATE, Action.UPDATE, Action.SKIP),
            listOf(
                act(journaled = true), act(r = row.copy(expiresAt = now)), act(permanent = true), act(), // new
                act(existing = own.copy(sourceKey = null)), act(existing = own), act(existing = own.copy(expiresAt = now + 99)), // scheduled
                act(existing = own.copy(status = "SENT")), act(r = row.copy(expiresAt = now - 1), existing = own.copy(status = "FAILED")), // ran
            ),
        )
    }

    @Test
    fun engineChoosesFreeSlotsAndCapsGrants() {
        val app = RuntimeEnvironment.getApplication()
        // Slot 1 is occupied through `configuredGate`, and slot 2 by the access below, so 1 and 2
        // are not free.
        val db = configuredGate(1, "+491700000001")
        runBlocking { db.temporaryAccessDao().upsert(TemporaryAccess(2, "+491700000002", RELAY, ms("2099-01-01T00:00:00Z"), "m")) }
        // Slot 1 is taken and slot 12 is outside 1..9: conflicts. Then slot 4 as asked, then the
        // lowest free slots (3, 5, 6, 7) until five grants; the last two rows wait.
        val body = "phone,expires_at,position\n+491701000001,2099-01-01T00:00:00,1\n+491701000012,2099-01-01T00:00:00,12\n" +
            "+491701000004,2099-01-01T00:00:00,4\n" + (3..8).joinToString("") { "+49170200000$it,2099-01-01T00:00:00,\n" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // `body.length` can serve as the byte count because the body is ASCII.
        server.createContext("/s.csv") { ex -> ex.sendResponseHeaders(200, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) } }
        server.start()
        try {
            val store = CsvSyncStore.get(app, DEFAULT_GATE)
            // Imports into slots 1..9 in Berlin time for the relay `RELAY`.
            store.enable("http://127.0.0.1:${server.address.port}/s.csv", 1, 9, "Europe/Berlin", RELAY)
            runBlocking { CsvImportEngine.run(app, DEFAULT_GATE) }
            // Five grants: slot 4 as asked, plus 3, 5, 6 and 7. Two conflicts: slots 1 and 12. The
            // two rows left over are counted as neither.
            assertEquals(listOf("OK", 5, 2), store.config.value.let { listOf(it.status, it.granted, it.conflicts) })
            // Keeping only rows with a `sourceKey` drops the slot-2 access created by hand above.
            assertEquals(listOf(3, 4, 5, 6, 7), runBlocking { db.temporaryAccessDao().getAll() }.filter { it.sourceKey != null }.map { it.position })
        } finally {
            // In `finally`, so a failed assertion does not leave the server bound.
            server.stop(0)
        }
    }
}
