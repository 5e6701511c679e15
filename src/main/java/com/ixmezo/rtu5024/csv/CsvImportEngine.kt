/*
 * Imports temporary access grants from a downloaded CSV into a gate's database and sends new
 * grants to the relay by SMS. run downloads the configured file and parses it into rows. It then
 * handles each row under AccessExpiry.mutex: it rechecks configuration and relay preconditions,
 * lets CsvImportPolicy pick an action, chooses a position, records the row in one Room
 * transaction, schedules the expiry alarm and sends the authorize command. Outcomes go to
 * CsvSyncStore.report, tagged with the configuration generation captured at the start. A single
 * mutex in this object keeps runs from overlapping.
 */
package com.ixmezo.rtu5024.csv

import android.content.Context
import androidx.room.withTransaction
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.CsvImportEntry
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.DeviceCommands
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import com.ixmezo.rtu5024.sms.phoneNumbersMatch
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CsvImportEngine {
    /**
     * Caps how many rows take the SMS branch in one run. It is checked only when the policy
     * answers GRANT, while grants also counts updates whose existing access is not SCHEDULED.
     */
    const val MAX_GRANTS = 5
    /**
     * Shared by every gate, so while one gate's run is active a run for any other gate returns at
     * once without reporting anything.
     */
    private val running = Mutex()

    /**
     * Processes gates one after another in registry order. Cancellation between gates stops the
     * rest, and a gate skipped because a run is already active is not retried.
     */
    suspend fun runAll(context: Context) {
        GateRegistry.get(context).gates.value.forEach { gate ->
            currentCoroutineContext().ensureActive()
            run(context, gate.id)
        }
    }
    suspend fun run(context: Context, gate: String) {
        // tryLock sits before the try, so the finally unlocks only a mutex this call acquired.
        if (!running.tryLock()) return
        val store = CsvSyncStore.get(context, gate)
        // Snapshot taken once. Its generation tags every report and is compared for each row to
        // detect a configuration that was disabled or replaced.
        val config = store.config.value
        try {
            if (!config.enabled) return
            store.report(config.generation, "RUNNING")
            val csv = try {
                CsvDownloader.fetch(config.url)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so it is not reported as
                // NETWORK.
                throw e
            } catch (e: Exception) {
                store.report(config.generation, "NETWORK")
                return
            }
            val rows = try {
                // Parsing uses the configured zone and the relay model's user capacity; any
                // exception ends the run as INVALID.
                CsvAccessParser.parse(
                    csv,
                    ZoneId.of(config.zoneId),
                    RelayCredentialsStore.get(context, gate).credentials.value.model.maxUsers
                )
            } catch (e: Exception) {
                store.report(config.generation, "INVALID")
                return
            }
            AccessExpiry.restore(context)
            val db = AppDatabase.getInstance(context, gate)
            var grants = 0; var updates = 0; var conflicts = 0
            for (row in rows) {
                currentCoroutineContext().ensureActive()
                // A plain return inside this inline block leaves run entirely, releasing both
                // locks and skipping the final OK report.
                AccessExpiry.mutex.withLock {
                    // Stop silently when the configuration was disabled or replaced meanwhile.
                    val current = store.config.value
                    if (!current.enabled || current.generation != config.generation) return
                    val credentials = RelayCredentialsStore.get(context, gate).credentials.value
                    val capacity = credentials.model.maxUsers
                    // Example: with capacity 200, first 10 and last 20 pass; first 0 or last 250
                    // blocks the run.
                    val rangeOk = config.first in 1..capacity && config.last in config.first..capacity
                    val relayOk = credentials.isConfigured() &&
                        normalizePhoneNumber(credentials.phoneNumber) ==
                        normalizePhoneNumber(config.relay)
                    if (!rangeOk || !relayOk || !SmsGateway.hasSendPermission(context) ||
                        !AccessExpiry.canSchedule(context)
                    ) {
                        // BLOCKED halts the whole run and keeps the counts gathered so far.
                        store.report(config.generation, "BLOCKED", grants, updates, conflicts)
                        return
                    }
                    val relayState = db.relayStateDao().getState()
                    if (relayState?.callerMode != CallerMode.NUR_AUTORISIERTE) {
                        store.report(config.generation, "BLOCKED", grants, updates, conflicts)
                        return
                    }
                    val key = row.key(config.url, config.relay)
                    // Rows already handled earlier are only counted when they did not succeed.
                    db.csvImportDao().get(key)?.let {
                        // Entries left REQUESTED, FAILED or UNCERTAIN by an earlier run count as
                        // conflicts again on every run and are not processed again here.
                        if (it.status !in listOf("SUBMITTED", "UPDATED")) conflicts++
                        return@withLock
                    }
                    val permanents = db.authorizedNumberDao().getAll()
                    val temporaries = db.temporaryAccessDao().getAll()
                    // An existing temporary access must match both phone and relay after
                    // normalization. A permanent entry is matched by phone alone through
                    // phoneNumbersMatch.
                    val existing = temporaries.firstOrNull {
                        normalizePhoneNumber(it.phoneNumber) == normalizePhoneNumber(row.phone) &&
                            normalizePhoneNumber(it.relayNumber) == normalizePhoneNumber(config.relay)
                    }
                    val permanent = permanents.firstOrNull { phoneNumbersMatch(it.phoneNumber, row.phone) }
                    when (CsvImportPolicy.action(
                        false,
                        row,
                        existing,
                        config.source,
                        permanent != null,
                        System.currentTimeMillis()
                    )) {
                        CsvImportPolicy.Action.SKIP -> return@withLock
                        CsvImportPolicy.Action.CONFLICT -> {
                            conflicts++
                            return@withLock
                        }
                        // Rows beyond the cap are dropped without a conflict or import entry, so a
                        // later run can still pick them up.
                        CsvImportPolicy.Action.GRANT -> if (grants >= MAX_GRANTS) return@withLock
                        CsvImportPolicy.Action.UPDATE -> Unit
                    }
                    // Adding the list to the set yields one set of positions held by permanent or
                    // temporary entries.
                    val occupied = permanents.map { it.position }.toSet() +
                        temporaries.map { it.position }
                    // Order of choice: the existing access's slot, then the row's own, then the
                    // lowest free slot in the range. For example, range 10..12 with 10 and 11
                    // taken gives 12; with all three taken it gives null, which counts as a
                    // conflict.
                    val position = existing?.position ?: row.position ?: (config.first..config.last)
                        .asSequence().firstOrNull { it !in occupied }
                    if (position == null || position !in config.first..config.last) {
                        conflicts++; return@withLock
                    }
                    // A new access may not reuse an occupied slot, while an existing access keeps
                    // its own.
                    if (existing == null && position in occupied) {
                        conflicts++; return@withLock
                    }
                    // Also catches an existing access whose slot now holds a permanent entry for
                    // another number.
                    if (permanents.any { it.position == position && normalizePhoneNumber(it.phoneNumber) != normalizePhoneNumber(row.phone) }) {
                        conflicts++; return@withLock
                    }
                    val access = TemporaryAccess(
                        position,
                        row.phone,
                        config.relay,
                        row.expiresAt,
                        UUID.randomUUID().toString(),
                        zoneId = row.zoneId,
                        sourceKey = config.source
                    )
                    // Only an existing access in SCHEDULED state is updated without SMS. Every
                    // other row, including a policy UPDATE on a non-scheduled access, takes the
                    // send branch and counts as a grant.
                    val scheduledUpdate = existing?.status == "SCHEDULED"
                    // The import entry, the temporary access and, when the phone has no permanent
                    // entry, its authorized number are committed together as REQUESTED before any
                    // alarm or SMS.
                    db.withTransaction {
                        db.csvImportDao().insert(
                            CsvImportEntry(
                                key,
                                config.source,
                                row.phone,
                                row.expiresAt,
                                position,
                                "REQUESTED",
                                System.currentTimeMillis()
                            )
                        )
                        db.temporaryAccessDao().upsert(access)
                        if (permanent == null) {
                            db.authorizedNumberDao().upsert(
                                AuthorizedNumber(
                                    position = position,
                                    name = row.name,
                                    phoneNumber = normalizePhoneNumber(row.phone),
                                    source = ValueSource.APP,
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                        }
                    }
                    existing?.let {
                        // The previous alarm is cancelled only after the new records are
                        // committed.
                        AccessExpiry.cancelAlarm(context, gate, it)
                    }
                    try {
                        AccessExpiry.schedule(context, gate, access)
                        if (scheduledUpdate) {
                            db.csvImportDao().status(key, "UPDATED"); updates++
                        } else {
                            grants++
                            currentCoroutineContext().ensureActive()
                            // The position is zero-padded to three digits for the command, so 7
                            // becomes 007.
                            val command = DeviceCommands(credentials.model).authorizeNumber(
                                credentials.password,
                                row.phone,
                                position.toString().padStart(3, '0')
                            )
                            val sent = SmsGateway.sendCommand(
                                context, gate, config.relay, command, "CSV_ACCESS_GRANTED"
                            )
                            // A failed send is recorded as FAILED and counted as a conflict.
                            db.csvImportDao().status(key, if (sent) "SUBMITTED" else "FAILED")
                            if (!sent) conflicts++
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The outcome on the relay is unknown.
                        db.csvImportDao().status(key, "UNCERTAIN"); conflicts++
                    }
                }
            }
            // Reached only when every row was handled without an early return.
            store.report(config.generation, "OK", grants, updates, conflicts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unexpected failures report ERROR without the counts.
            store.report(config.generation, "ERROR")
        } finally {
            running.unlock()
        }
    }
}
