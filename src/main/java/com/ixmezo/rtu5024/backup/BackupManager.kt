/*
 * Serializes every gate's credentials, settings, database rows and CSV sync configuration into one
 * UTF-8 JSON document, and restores such a document into unused or newly created gates. Export and
 * import both hold AccessExpiry.mutex while they touch the stores and databases, so code that
 * takes the same lock never runs in between. Import matches gates by phone number, restores each
 * remaining one through restoreGate, and undoes a failed gate before rethrowing. Only after the
 * lock is released does import call AccessExpiry.restore.
 */
package com.ixmezo.rtu5024.backup

import android.content.Context
import androidx.room.withTransaction
import com.ixmezo.rtu5024.csv.CsvSyncStore
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.CsvImportEntry
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.data.deleteGateData
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.phoneNumbersMatch
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vollstaendiger Backup-Export/-Import ueber alle Tore. Ein Backup enthaelt je Tor alle
 * sinnvoll wiederherstellbaren konfigurierten Werte:
 *  - Zugangsdaten (inkl. Gateway-Zeitzone),
 *  - alle Einstellungen (Methode, Intervalle, Guthaben, Kosten, Ablauftag),
 *  - die Berechtigteliste,
 *  - alle erfassten Sachstand-Werte (Rufmodus/Relaiszeit/Benachrichtigung mit Quelle+Alter),
 *  - die temporaeren Zugaenge,
 *  - den CSV-Import-Stand und die CSV-Sync-Konfiguration.
 */
object BackupManager {

    /**
     * Both constants are written into every export, and import rejects a document unless both
     * match exactly, so raising VERSION alone makes earlier backups unimportable.
     */
    private const val VERSION = 1
    private const val FORMAT = "ixmezo-backup"

    /** Baut das Klartext-Backup aller Tore. */
    suspend fun export(context: Context): ByteArray = AccessExpiry.mutex.withLock {
        val gates = JSONArray()
        // Gate ids are not written, only names. Import creates or reuses ids itself, so a backup
        // never carries one device's ids to another.
        for (gate in GateRegistry.get(context).gates.value) {
            val gId = gate.id
            val c = RelayCredentialsStore.get(context, gId).credentials.value
            val s = GateSettingsStore.get(context, gId).settings.value
            val db = AppDatabase.getInstance(context, gId)
            // The CSV config is read for every gate but written only when its URL is non-blank
            // (see the "csv" entry below).
            val csv = CsvSyncStore.get(context, gId).config.value

            val users = JSONArray()
            db.authorizedNumberDao().getAll().forEach {
                users.put(JSONObject()
                    .put("position", it.position)
                    .put("name", it.name)
                    .put("phone", it.phoneNumber)
                    .put("source", it.source.name)
                    .put("updatedAt", it.updatedAt))
            }
            // getState can return null. putOpt then omits "relayState", because org.json's putOpt
            // stores nothing for a null value.
            val rs = db.relayStateDao().getState()
            val temporary = JSONArray()
            // The token field is not exported; restoreGate gives each restored entry a fresh UUID.
            // Null attemptedAt, zoneId and sourceKey are left out through putOpt.
            db.temporaryAccessDao().getAll().forEach {
                temporary.put(JSONObject()
                    .put("position", it.position)
                    .put("phone", it.phoneNumber)
                    .put("relay", it.relayNumber)
                    .put("expiresAt", it.expiresAt)
                    .put("status", it.status)
                    .putOpt("attemptedAt", it.attemptedAt)
                    .putOpt("zoneId", it.zoneId)
                    .putOpt("sourceKey", it.sourceKey))
            }
            val csvImports = JSONArray()
            db.csvImportDao().getAll().forEach {
                csvImports.put(JSONObject()
                    .put("key", it.key)
                    .put("source", it.source)
                    .put("phone", it.phone)
                    .put("expiresAt", it.expiresAt)
                    .put("position", it.position)
                    .put("status", it.status)
                    .put("createdAt", it.createdAt))
            }
            // Nullable fields such as balanceCents and validUntilEpochDay go through putOpt, so
            // null means an absent key. Import relies on this, since it maps an absent key back to
            // null via has().
            gates.put(JSONObject()
                .put("name", gate.name)
                .put("credentials", JSONObject()
                    .put("phone", c.phoneNumber)
                    .put("password", c.password)
                    .put("zone", c.zoneId)
                    .put("model", c.model.name))
                .put("settings", JSONObject()
                    .put("openMethod", s.openMethod.name)
                    .put("healthIntervalHours", s.healthIntervalHours)
                    .putOpt("balanceCents", s.balanceCents)
                    .put("balanceSetAt", s.balanceSetAt)
                    .put("costPerReplyCents", s.costPerReplyCents)
                    .put("repliesSinceBalance", s.repliesSinceBalance)
                    .put("warnBelowCents", s.warnBelowCents)
                    .putOpt("validUntilEpochDay", s.validUntilEpochDay))
                .put("users", users)
                .putOpt("relayState", rs?.let {
                    JSONObject()
                        .put("callerMode", it.callerMode.name)
                        .put("callerModeSource", it.callerModeSource.name)
                        .putOpt("callerModeUpdatedAt", it.callerModeUpdatedAt)
                        .putOpt("relayTimeSeconds", it.relayTimeSeconds)
                        .put("relayTimeSource", it.relayTimeSource.name)
                        .putOpt("relayTimeUpdatedAt", it.relayTimeUpdatedAt)
                        .putOpt("notificationEnabled", it.notificationEnabled)
                        .put("notificationSource", it.notificationSource.name)
                        .putOpt("notificationUpdatedAt", it.notificationUpdatedAt)
                })
                .put("temporary", temporary)
                .put("csvImports", csvImports)
                .putOpt("csv", if (csv.url.isBlank()) null else JSONObject()
                    .put("url", csv.url)
                    .put("first", csv.first)
                    .put("last", csv.last)
                    .put("zone", csv.zoneId)
                    .put("relay", csv.relay)))
        }
        // createdAt is written for information only; import reads just format, version and gates.
        JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("createdAt", System.currentTimeMillis())
            .put("gates", gates)
            .toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * imported counts gates that were restored; skipped counts gates with a blank phone or with a
     * phone that is already registered.
     */
    data class ImportResult(val imported: Int, val skipped: Int)

    /**
     * Spielt ein Klartext-Backup ein. Tore werden ueber die Telefonnummer abgeglichen: eine
     * bestehende Nummer wird nie ueberschrieben, neue Tore werden je nach Geraetestatus
     * (leeres Erst-Tor oder neues Tor) angelegt und erhalten ihre Datenbankinhalte in einer
     * DB-Transaktion wiederhergestellt.
     */
    suspend fun import(context: Context, plain: ByteArray): ImportResult {
        /**
         * Any parse failure becomes InvalidFormatException. A missing format or version also fails
         * the check below, because optString yields "" and optInt yields 0.
         */
        val root = try {
            JSONObject(String(plain, Charsets.UTF_8))
        } catch (e: Exception) {
            throw BackupCodec.InvalidFormatException()
        }
        if (root.optString("format") != FORMAT || root.optInt("version") != VERSION) {
            throw BackupCodec.InvalidFormatException()
        }
        /**
         * A missing "gates" array raises org.json's JSONException here rather than
         * InvalidFormatException.
         */
        val gates = root.getJSONArray("gates")
        var imported = 0
        var skipped = 0
        // Der gesamte Import laeuft unter dem Mutex von AccessExpiry.
        AccessExpiry.mutex.withLock {
            val registry = GateRegistry.get(context)
            for (i in 0 until gates.length()) {
                val g = gates.getJSONObject(i)
                val cred = g.getJSONObject("credentials")
                val phone = cred.getString("phone")
                // The backup phone is compared with the stored phone of every registered gate.
                // Blank stored numbers are excluded, so an unconfigured gate never causes a skip.
                val exists = registry.gates.value.any {
                    val stored = RelayCredentialsStore.get(context, it.id).credentials.value.phoneNumber
                    stored.isNotBlank() && phoneNumbersMatch(stored, phone)
                }
                if (phone.isBlank() || exists) { skipped++; continue }

                // Ziel: erstes (leeres) Tor, sonst neues Tor.
                val target = if (isUnused(context, DEFAULT_GATE)) DEFAULT_GATE else registry.add(g.optString("name")).id
                // The default gate's name and settings are captured before the rename so the
                // rollback can put them back. They are captured even when the target is a new
                // gate, where they go unused.
                val oldName = registry.get(DEFAULT_GATE)?.name.orEmpty()
                val oldSettings = GateSettingsStore.get(context, DEFAULT_GATE).settings.value
                if (target == DEFAULT_GATE) registry.rename(DEFAULT_GATE, g.optString("name"))
                // On failure, "default" keeps its id and gets back its name and settings, with its
                // credentials and restored rows cleared, while a new gate is deleted entirely. The
                // exception is rethrown, so later gates are not imported, gates already imported
                // stay, and AccessExpiry.restore is not reached.
                try {
                    restoreGate(context, target, g, cred)
                } catch (e: Exception) {
                    // Ein fehlgeschlagener Import darf kein halb wiederhergestelltes Tor
                    // hinterlassen.
                    if (target == DEFAULT_GATE) {
                        // Rollback for the reused default gate: credentials are cleared and the
                        // previous name and settings snapshot are written back. The id stays the
                        // same.
                        RelayCredentialsStore.get(context, target).clear()
                        registry.rename(target, oldName)
                        GateSettingsStore.get(context, target).update { oldSettings }
                        // The tables restoreGate writes, empty in an unused gate; log and snapshots stay.
                        val db = AppDatabase.getInstance(context, target)
                        // The four DELETEs run in one transaction. These table names must stay in
                        // step with the tables behind the four DAOs that restoreGate writes.
                        db.withTransaction {
                            listOf("authorized_numbers", "relay_state", "temporary_access", "csv_imports")
                                .forEach { db.openHelper.writableDatabase.execSQL("DELETE FROM $it") }
                        }
                    } else deleteGateData(context, target)
                    // Rethrowing leaves withLock through an exception, so the mutex is still
                    // released. The caller sees the original exception, not ImportResult.
                    throw e
                }
                imported++
            }
        }
        /**
         * This runs outside the lock and only after every gate was either imported or skipped
         * without an exception.
         */
        AccessExpiry.restore(context)
        return ImportResult(imported, skipped)
    }

    /**
     * Only credentials, authorized numbers and temporary accesses are checked. Relay state and CSV
     * import rows do not make a gate count as used.
     */
    private suspend fun isUnused(context: Context, gateId: String): Boolean {
        val db = AppDatabase.getInstance(context, gateId)
        return !RelayCredentialsStore.get(context, gateId).credentials.value.isConfigured() &&
            db.authorizedNumberDao().getAll().isEmpty() && db.temporaryAccessDao().getAll().isEmpty()
    }

    /**
     * Writes credentials, then settings, then the database rows in one transaction, then the CSV
     * config. Only the database part is atomic, which is why import rolls back the other stores
     * itself. A missing required key throws JSONException at the point where it is read.
     */
    private suspend fun restoreGate(context: Context, gateId: String, g: JSONObject, cred: JSONObject) {
        RelayCredentialsStore.get(context, gateId).save(
            cred.getString("phone"), cred.getString("password"),
            runCatching { ZoneId.of(cred.getString("zone")).id }.getOrDefault(ZoneId.systemDefault().id),
            runCatching { DeviceModel.valueOf(cred.getString("model")) }.getOrDefault(DeviceModel.RTU5024)
        )

        // Einstellungen; nicht gesicherte Felder erhalten ihre Standardwerte.
        g.optJSONObject("settings")?.let { s ->
            GateSettingsStore.get(context, gateId).update {
                // The update ignores the current settings and replaces them wholesale. optInt and
                // optLong give 0 for missing keys, so a backup without healthIntervalHours
                // restores 0. If "settings" is absent altogether, the store is left untouched.
                GateSettings(
                    openMethod = runCatching { OpenMethod.valueOf(s.getString("openMethod")) }
                        .getOrDefault(OpenMethod.CALL),
                    healthIntervalHours = s.optInt("healthIntervalHours"),
                    balanceCents = if (s.has("balanceCents")) s.getLong("balanceCents") else null,
                    balanceSetAt = s.optLong("balanceSetAt"),
                    costPerReplyCents = s.optLong("costPerReplyCents"),
                    repliesSinceBalance = s.optInt("repliesSinceBalance"),
                    warnBelowCents = s.optLong("warnBelowCents"),
                    validUntilEpochDay = if (s.has("validUntilEpochDay")) s.getLong("validUntilEpochDay") else null
                )
            }
        }

        // Alle DB-Teile in einer Transaktion.
        val db = AppDatabase.getInstance(context, gateId)
        // Unknown or missing source names become UNKNOWN instead of aborting the import.
        fun vs(json: JSONObject, key: String): ValueSource =
            runCatching { ValueSource.valueOf(json.getString(key)) }.getOrDefault(ValueSource.UNKNOWN)
        // Absent keys become null. Export never writes JSON null for these keys, because it uses
        // putOpt.
        fun ts(json: JSONObject, key: String): Long? = if (json.has(key)) json.getLong(key) else null

        // Any exception inside this block rolls back all four tables' writes, but not the
        // credentials and settings already saved above.
        db.withTransaction {
            // position and phone are required; name and updatedAt default to "" and 0.
            g.optJSONArray("users")?.forEachObject { u ->
                db.authorizedNumberDao().upsert(AuthorizedNumber(
                    position = u.getInt("position"),
                    name = u.optString("name"),
                    phoneNumber = u.getString("phone"),
                    source = vs(u, "source"),
                    updatedAt = u.optLong("updatedAt")
                ))
            }

            // An unknown callerMode name is restored as UNBEKANNT, the same fallback idea as vs().
            g.optJSONObject("relayState")?.let { r ->
                db.relayStateDao().upsert(RelayStateEntity(
                    callerMode = runCatching { CallerMode.valueOf(r.getString("callerMode")) }
                        .getOrDefault(CallerMode.UNBEKANNT),
                    callerModeSource = vs(r, "callerModeSource"),
                    callerModeUpdatedAt = ts(r, "callerModeUpdatedAt"),
                    relayTimeSeconds = if (r.has("relayTimeSeconds")) r.getDouble("relayTimeSeconds") else null,
                    relayTimeSource = vs(r, "relayTimeSource"),
                    relayTimeUpdatedAt = ts(r, "relayTimeUpdatedAt"),
                    notificationEnabled = if (r.has("notificationEnabled")) r.getBoolean("notificationEnabled") else null,
                    notificationSource = vs(r, "notificationSource"),
                    notificationUpdatedAt = ts(r, "notificationUpdatedAt")
                ))
            }

            // Each row gets a new random token. A status of "SENDING" is stored as "FAILED", and
            // every other status string is kept verbatim. For example, a row exported while
            // "SENDING" comes back as "FAILED".
            g.optJSONArray("temporary")?.forEachObject { t ->
                db.temporaryAccessDao().upsert(TemporaryAccess(
                    position = t.getInt("position"),
                    phoneNumber = t.getString("phone"),
                    relayNumber = t.getString("relay"),
                    expiresAt = t.getLong("expiresAt"),
                    token = UUID.randomUUID().toString(),
                    status = t.getString("status").let { s -> if (s == "SENDING") "FAILED" else s },
                    attemptedAt = if (t.has("attemptedAt")) t.getLong("attemptedAt") else null,
                    zoneId = t.optString("zoneId").ifBlank { null },
                    sourceKey = t.optString("sourceKey").ifBlank { null }
                ))
            }

            // CSV-Stand: nur Eintraege einspielen, deren Schluessel noch nicht vorhanden ist.
            g.optJSONArray("csvImports")?.forEachObject { e ->
                val dao = db.csvImportDao()
                // Keys already present are skipped rather than replaced. This also drops a
                // repeated key within the same backup, because the first copy is inserted earlier
                // in this transaction.
                if (dao.get(e.getString("key")) == null) {
                    dao.insert(CsvImportEntry(
                        key = e.getString("key"),
                        source = e.getString("source"),
                        phone = e.getString("phone"),
                        expiresAt = e.getLong("expiresAt"),
                        position = e.getInt("position"),
                        status = e.getString("status"),
                        createdAt = e.getLong("createdAt")
                    ))
                }
            }
        }

        // CSV-Sync-Konfiguration.
        g.optJSONObject("csv")?.let { c ->
            CsvSyncStore.get(context, gateId).restoreDisabled(
                c.getString("url"), c.getInt("first"), c.getInt("last"),
                c.getString("zone"), c.getString("relay")
            )
        }
    }

    /**
     * getJSONObject throws if an element is not an object, which aborts the surrounding restore.
     */
    private inline fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
        for (i in 0 until length()) action(getJSONObject(i))
    }
}
