/*
 * Writes a version-1 database file by hand where AppDatabase keeps the default gate's data, then
 * opens it through AppDatabase so Room migrates it to the current schema. The version-1 rows must
 * come back unchanged, except the relay time, which is rebuilt from the logged replies. A final
 * write and read of a temporary-access row shows that a later table of the current schema works.
 */
package com.ixmezo.rtu5024

import android.database.sqlite.SQLiteDatabase
import com.ixmezo.rtu5024.data.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AppDatabase's migration chain from the first schema to the current one. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun migratesVersion1ToCurrentAndRereadsRelayTime() = runBlocking {
        TestHost.installStubs()
        val app = RuntimeEnvironment.getApplication()
        // This is the same path AppDatabase opens for DEFAULT_GATE. The parent directory is
        // created first because SQLite cannot create a file in a missing directory.
        val file = app.getDatabasePath(gateDatabaseName(DEFAULT_GATE)).apply { parentFile!!.mkdirs() }
        // Version 1 kept the relay time as a whole number: the device's 0.5 s was stored as 0.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE authorized_numbers (position INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, phoneNumber TEXT NOT NULL, source TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
            db.execSQL(
                "CREATE TABLE relay_state (id INTEGER NOT NULL PRIMARY KEY, callerMode TEXT NOT NULL, callerModeSource TEXT NOT NULL, " +
                    "callerModeUpdatedAt INTEGER, relayTimeSeconds INTEGER, relayTimeSource TEXT NOT NULL, relayTimeUpdatedAt INTEGER, " +
                    "notificationEnabled INTEGER, notificationSource TEXT NOT NULL, notificationUpdatedAt INTEGER, lastSignalRaw TEXT, lastSignalUpdatedAt INTEGER)",
            )
            db.execSQL("CREATE TABLE sms_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, direction TEXT NOT NULL, text TEXT NOT NULL, label TEXT NOT NULL, timestamp INTEGER NOT NULL)")
            db.execSQL("INSERT INTO authorized_numbers VALUES (4, 'Eva', '+436601234567', 'DEVICE', 7)")
            // The columns follow the CREATE TABLE order above. notificationEnabled 1 is expected
            // back as true.
            db.execSQL("INSERT INTO relay_state VALUES (0, 'ALLE', 'DEVICE', 5000, 0, 'DEVICE', 10000, 1, 'APP', 3000, 'CSQ 20', 4000)")
            // Only the newest relay-time reply up to 5 s before the stored time counts.
            for ((text, label, at) in listOf(
                Triple("Relay 1: 7s", "QUERY_RELAY_TIME", 4_000), Triple("Relay time 0.5s", "QUERY_RELAY_TIME", 9_000),
                Triple("Relay 1: 3s", "QUERY_SIGNAL", 9_500), Triple("Relay 1: 9s", "QUERY_RELAY_TIME", 12_000),
            )) {
                // Trace for the stored time 10 000: the reply at 4 000 is older than 5 000, the
                // one at 9 500 has a QUERY_SIGNAL label, and the one at 12 000 is later. Only 0.5
                // s at 9 000 qualifies.
                db.execSQL("INSERT INTO sms_log (direction, text, label, timestamp) VALUES ('EMPFANGEN', ?, ?, ?)", arrayOf(text, label, at))
            }
            // Sets SQLite's user_version, which Room compares with its current version to pick the
            // migrations to run.
            db.version = 1
        }

        // The migrations have run by the time the first DAO call below returns.
        val db = AppDatabase.getInstance(app, DEFAULT_GATE)
        val state = RelayStateEntity(0, CallerMode.ALLE, ValueSource.DEVICE, 5000, 0.5, ValueSource.DEVICE, 10_000, true, ValueSource.APP, 3000, "CSQ 20", 4000)
        assertEquals(state, db.relayStateDao().getState())
        assertEquals(listOf(AuthorizedNumber(4, "Eva", "+436601234567", ValueSource.DEVICE, 7)), db.authorizedNumberDao().getAll())
        // All four log rows survive, including the ones the relay-time rebuild ignored.
        assertEquals(4, db.smsLogDao().observeRecent().first().size)
        // Room checked every table of the current schema on opening; the columns added later hold values.
        val access = TemporaryAccess(9, "+436609999999", "1", 20_000, "t", zoneId = "Europe/Vienna", sourceKey = "k")
        db.temporaryAccessDao().upsert(access)
        assertEquals(access, db.temporaryAccessDao().get(9))
    }
}
