/*
 * Keeps one Room database per gate, each holding the six entity tables listed below, and hands out
 * instances from a process-wide cache keyed by the gate string. getInstance builds a database
 * lazily under a lock, names its file through gateDatabaseName(gate), and registers the migration
 * chain from version 1 to 6, which Room runs step by step when it opens an older file. forget
 * drops a gate's instance from the cache, so the next getInstance call builds a new one.
 */
package com.ixmezo.rtu5024.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixmezo.rtu5024.sms.ReplyParser

/**
 * The version must equal the end of the last registered migration. Adding or changing an entity
 * needs a version bump and a matching Migration, or Room fails when it opens an existing file at
 * the old version.
 */
@Database(
    entities = [
        AuthorizedNumber::class,
        RelayStateEntity::class,
        SmsLogEntry::class,
        TemporaryAccess::class,
        CsvImportEntry::class,
        DeviceSnapshotEntry::class,
    ],
    version = 6,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun authorizedNumberDao(): AuthorizedNumberDao
    abstract fun relayStateDao(): RelayStateDao
    abstract fun smsLogDao(): SmsLogDao
    abstract fun temporaryAccessDao(): TemporaryAccessDao
    abstract fun csvImportDao(): CsvImportDao
    abstract fun deviceSnapshotDao(): DeviceSnapshotDao

    companion object {
        /**
         * The map is not thread-safe by itself, so every read and write goes through
         * synchronized(instances). An entry stays until forget removes it.
         */
        private val instances = mutableMapOf<String, AppDatabase>()

        /**
         * Because getOrPut runs under the lock, concurrent calls for the same gate share one
         * instance. For example, two calls with gate "A" return the same object, while "B" builds
         * its own file. The cached database keeps only the application context.
         */
        fun getInstance(context: Context, gate: String): AppDatabase = synchronized(instances) {
            instances.getOrPut(gate) {
                Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    gateDatabaseName(gate),
                )
                    .addMigrations(object : Migration(1, 2) {
                        // SQLite cannot change a column type in place, so the table is rebuilt:
                        // create relay_state_new with relayTimeSeconds as REAL, copy the rows,
                        // drop the old table and rename. The columns must match RelayStateEntity,
                        // because Room validates the schema after migrating.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            // relayTimeSeconds als REAL neu anlegen
                            db.execSQL("""
                                CREATE TABLE relay_state_new (
                                    id INTEGER NOT NULL PRIMARY KEY,
                                    callerMode TEXT NOT NULL,
                                    callerModeSource TEXT NOT NULL,
                                    callerModeUpdatedAt INTEGER,
                                    relayTimeSeconds REAL,
                                    relayTimeSource TEXT NOT NULL,
                                    relayTimeUpdatedAt INTEGER,
                                    notificationEnabled INTEGER,
                                    notificationSource TEXT NOT NULL,
                                    notificationUpdatedAt INTEGER,
                                    lastSignalRaw TEXT,
                                    lastSignalUpdatedAt INTEGER
                                )
                            """.trimIndent())
                            // The INSERT has no column list, so the SELECT order must match the
                            // CREATE order exactly. CAST turns an earlier value such as 30 into
                            // 30.0.
                            db.execSQL("""
                                INSERT INTO relay_state_new SELECT
                                    id, callerMode, callerModeSource, callerModeUpdatedAt,
                                    CAST(relayTimeSeconds AS REAL),
                                    relayTimeSource, relayTimeUpdatedAt,
                                    notificationEnabled, notificationSource, notificationUpdatedAt,
                                    lastSignalRaw, lastSignalUpdatedAt
                                FROM relay_state
                            """.trimIndent())
                            db.execSQL("DROP TABLE relay_state")
                            db.execSQL("ALTER TABLE relay_state_new RENAME TO relay_state")
                            // Bereits gelesene Schaltzeit-Antwort des Geräts erneut auswerten.
                            db.query("""
                                SELECT l.text FROM sms_log l
                                JOIN relay_state r ON r.id = 0
                                WHERE l.direction = 'EMPFANGEN' AND l.label = 'QUERY_RELAY_TIME'
                                AND r.relayTimeSource = 'DEVICE'
                                AND l.timestamp BETWEEN r.relayTimeUpdatedAt - 5000 AND r.relayTimeUpdatedAt
                                ORDER BY l.timestamp DESC LIMIT 1
                            """.trimIndent()).use { cursor ->
                                if (cursor.moveToFirst()) {
                                    // After the rename, this looks up the newest received
                                    // QUERY_RELAY_TIME reply logged within 5000 ms before
                                    // relayTimeUpdatedAt of row id 0. It does so only if that
                                    // value came from the device, and it parses the text again.
                                    // For relayTimeUpdatedAt 100000 the window is 95000 to 100000.
                                    val seconds = ReplyParser.parseRelayTimeSeconds(cursor.getString(0))
                                    // With no matching SMS, or text that does not parse, the cast
                                    // value is kept.
                                    if (seconds != null) {
                                        db.execSQL(
                                            "UPDATE relay_state SET relayTimeSeconds = ? WHERE id = 0",
                                            arrayOf(seconds),
                                        )
                                    }
                                }
                            }
                        }
                    }, object : Migration(2, 3) {
                        // Adds the table for time-limited access. IF NOT EXISTS makes this step a
                        // no-op if the table already exists, and the columns must match
                        // TemporaryAccess.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            // Tabelle für befristete Zugänge
                            db.execSQL("""
                                CREATE TABLE IF NOT EXISTS temporary_access (
                                    position INTEGER NOT NULL PRIMARY KEY,
                                    phoneNumber TEXT NOT NULL,
                                    relayNumber TEXT NOT NULL,
                                    expiresAt INTEGER NOT NULL,
                                    token TEXT NOT NULL,
                                    status TEXT NOT NULL,
                                    attemptedAt INTEGER
                                )
                            """.trimIndent())
                        }
                    }, object : Migration(3, 4) {
                        // zoneId is added as nullable, so rows that already exist read NULL.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            // Zeitzone je befristetem Zugang
                            db.execSQL("ALTER TABLE temporary_access ADD COLUMN zoneId TEXT")
                        }
                    }, object : Migration(4, 5) {
                        // sourceKey is nullable too, so existing accesses get no import origin,
                        // and the csv_imports table is created alongside.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            // CSV-Import: Herkunft je Zugang und Importtabelle
                            db.execSQL("ALTER TABLE temporary_access ADD COLUMN sourceKey TEXT")
                            // key is quoted with backticks here and in CsvImportDao's queries,
                            // since KEY is an SQL keyword.
                            db.execSQL("""
                                CREATE TABLE IF NOT EXISTS csv_imports (
                                    `key` TEXT NOT NULL PRIMARY KEY,
                                    source TEXT NOT NULL,
                                    phone TEXT NOT NULL,
                                    expiresAt INTEGER NOT NULL,
                                    position INTEGER NOT NULL,
                                    status TEXT NOT NULL,
                                    createdAt INTEGER NOT NULL
                                )
                            """.trimIndent())
                        }
                    }, object : Migration(5, 6) {
                        // Creates device_snapshot with a nullable phoneNumber, which the entity
                        // uses for an empty slot.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            // Zuletzt vom Gerät gelesene Speicherplätze
                            db.execSQL("""
                                CREATE TABLE IF NOT EXISTS device_snapshot (
                                    position INTEGER NOT NULL PRIMARY KEY,
                                    phoneNumber TEXT,
                                    queriedAt INTEGER NOT NULL
                                )
                            """.trimIndent())
                        }
                    })
                    .build()
            }
        }
        /** Datenbankinstanz einer Zentrale aus dem Cache entfernen. */
        fun forget(gate: String): AppDatabase? = synchronized(instances) { instances.remove(gate) }
    }
}
