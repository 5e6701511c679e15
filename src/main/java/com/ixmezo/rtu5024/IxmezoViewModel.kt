/*
 * Serves one gate's screen by exposing that gate's credentials, settings, relay state, authorized
 * numbers, time-limited accesses, SMS log and device comparison as StateFlows. It turns user
 * actions into SMS commands through SmsGateway, together with local database writes. Most actions
 * launch in viewModelScope, and those that touch authorized numbers or time-limited access first
 * take AccessExpiry.mutex, so their checks and writes never interleave with the expiry handling.
 * Position syncs, comparisons and family detection share the one syncJob, and they step from reply
 * to reply by polling PendingReplyTracker. Outcomes reach the UI as string resource ids in
 * syncMessage and cloudMessage, as text in backupMessage, or through openResult and detection.
 */
package com.ixmezo.rtu5024

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.backup.BackupCodec
import com.ixmezo.rtu5024.backup.BackupManager
import com.ixmezo.rtu5024.backup.CloudBackup
import com.ixmezo.rtu5024.backup.CloudBackupState
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.csv.CsvController
import com.ixmezo.rtu5024.csv.CsvSyncJobs
import com.ixmezo.rtu5024.csv.CsvSyncStore
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.Gate
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.data.deleteGateData
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.DeviceCommands
import com.ixmezo.rtu5024.sms.FamilyDetection
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import com.ixmezo.rtu5024.sms.ReplyProcessor
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.SmsMode
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import com.ixmezo.rtu5024.sms.phoneNumbersMatch
import com.ixmezo.rtu5024.widget.GateWidgetProvider
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The credentials store, database, settings store and CSV controller are all keyed by gate, as are
 * the tracker and gateway calls. The registry is shared by all gates.
 */
class IxmezoViewModel(application: Application, val gate: String) :
    AndroidViewModel(application) {

    /**
     * Holds the running position sync, comparison or family detection. syncPositions and
     * detectFamily refuse to start while it is active, and cancelSync and deleteGate cancel it.
     */
    private var syncJob: Job? = null

    private val credentialsStore = RelayCredentialsStore.get(application, gate)
    /**
     * This is the database of this gate only, so every DAO call here reads and writes this gate's
     * rows.
     */
    internal val db = AppDatabase.getInstance(application, gate)
    private val settingsStore = GateSettingsStore.get(application, gate)
    private val registry = GateRegistry.get(application)
    /**
     * The CSV controller runs in viewModelScope, so its coroutines end when this ViewModel is
     * cleared. deleteGate reads its enabled flag.
     */
    val csv = CsvController(application, gate, viewModelScope)
    /**
     * Lists every gate in the registry, not only this one. saveCredentials walks this list to find
     * duplicate device numbers.
     */
    val gates: StateFlow<List<Gate>> = registry.gates
    val settings: StateFlow<GateSettings> = settingsStore.settings
    val credentials: StateFlow<RelayCredentials> = credentialsStore.credentials

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves. Until the first emission the value is a default RelayStateEntity, and updateAndSend
     * and updateStateOnly copy from whatever value is current.
     */
    val relayState: StateFlow<RelayStateEntity> =
        RelayStateMapFlow(db.relayStateDao().observeState())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RelayStateEntity())

    /**
     * Starts as an empty list until the DAO emits. syncKnownPositions and compareKnownPositions
     * take their positions from this current value.
     */
    val authorizedNumbers: StateFlow<List<AuthorizedNumber>> =
        db.authorizedNumberDao().observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Mirrors the stored time-limited access entries. The checks in other methods query the DAO
     * directly instead of reading this value.
     */
    val temporaryAccess: StateFlow<List<TemporaryAccess>> =
        db.temporaryAccessDao().observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Live reply-wait state of this gate. */
    val pendingReply: StateFlow<PendingReply?> =
        PendingReplyTracker.observe(gate)

    /**
     * The pair is null when no sync is running. The finally block of syncPositions and cancelSync
     * both reset it.
     */
    private val _syncProgress = MutableStateFlow<SyncProgress?>(null)
    val syncProgress: StateFlow<SyncProgress?> = _syncProgress
    /**
     * Holds a string resource id, not text. Null means no message, and several actions set it to
     * null when they succeed or start.
     */
    private val _syncMessage = MutableStateFlow<Int?>(null)
    val syncMessage: StateFlow<Int?> = _syncMessage

    /** Backup ↔ device comparison. null until a device snapshot exists. */
    val comparison: StateFlow<DeviceComparison.Report?> =
        combine(
            db.authorizedNumberDao().observeAll(),
            db.deviceSnapshotDao().observeAll()
        ) { active, snapshot ->
            SnapshotComparison.compare(active, snapshot)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Null means nothing is shown. It is set to running = true while detectFamily is busy and then
     * replaced by the result. On failure or cancellation it goes back to null.
     */
    private val _detection = MutableStateFlow<Detection?>(null)
    val detection: StateFlow<Detection?> = _detection
    /**
     * Unlike the other message flows, this one holds text that is already resolved through
     * getString, because the import message carries formatted counts.
     */
    private val _backupMessage = MutableStateFlow<String?>(null)
    val backupMessage: StateFlow<String?> = _backupMessage

    /**
     * The state comes from CloudBackup.init and is not scoped to this gate.
     */
    val cloudBackup: StateFlow<CloudBackupState> = CloudBackup.init(application)

    /**
     * Holds the family from FamilyDetection.classify along with the raw text of each probe's
     * reply. A reply is null when that probe got no answer.
     */
    data class Detection(
        val running: Boolean,
        val family: FamilyDetection.Family? = null,
        val legacyReply: String? = null,
        val modernReply: String? = null,
    )

    /**
     * For three positions the sync goes through (0,3) before the first SMS and (1,3) once it has
     * been sent, and it ends at (3,3) before the progress is cleared.
     */
    data class SyncProgress(val done: Int, val total: Int)

    /**
     * Runs asynchronously and reports problems through syncMessage. onSaved is called only after
     * the credentials have been written, and it still runs inside the mutex.
     */
    fun saveCredentials(
        phoneNumber: String,
        password: String,
        zoneId: String,
        model: DeviceModel,
        onSaved: () -> Unit,
    ) {
        viewModelScope.launch {
            // Pruefen und Speichern laufen unter demselben Mutex wie AccessExpiry.
            AccessExpiry.mutex.withLock {
                val context = getApplication<Application>()
                // The old credentials are taken before saving, so they can be compared with the
                // new model and number.
                val current = credentials.value
                // Zwei Tore duerfen nicht dieselbe Geraete-Nummer nutzen.
                // Die Nummern der anderen Tore kommen aus deren
                // RelayCredentialsStore.
                val duplicateGate = registry.gates.value.any { otherGate ->
                    if (otherGate.id == gate) return@any false
                    // Each other gate's number is read from that gate's own credentials store,
                    // taking its current value at this moment.
                    val otherNumber = RelayCredentialsStore
                        .get(context, otherGate.id)
                        .credentials.value.phoneNumber
                    // Gates with a blank number are skipped, so gates that are not set up yet
                    // never count as duplicates.
                    otherNumber.isNotBlank() && phoneNumbersMatch(otherNumber, phoneNumber)
                }
                if (duplicateGate) {
                    _syncMessage.value = R.string.gate_number_in_use
                    // Returning here leaves without saving and without calling onSaved.
                    return@withLock
                }
                // This is also true when only the model changes and the number stays the same.
                // Numbers that differ only in a way normalizePhoneNumber removes count as
                // unchanged.
                val numberChanged = current.model != model ||
                    normalizePhoneNumber(current.phoneNumber) != normalizePhoneNumber(phoneNumber)
                if (numberChanged) {
                    // Ein Geraetewechsel ist nur ohne gesendete Zeitzugaenge
                    // und ohne berechtigte Nummern erlaubt.
                    val hasPendingResults = db.temporaryAccessDao()
                        .getAll()
                        .any { it.status == "SENT" }
                    // The change is blocked when any access has the status SENT or when any
                    // authorized number is stored. An empty database lets the change through.
                    if (hasPendingResults || db.authorizedNumberDao().getAll().isNotEmpty()) {
                        _syncMessage.value = R.string.device_change_blocked
                        return@withLock
                    }
                    // Zustand des alten Geraets verwerfen: Sync stoppen,
                    // CSV-Sync abschalten, Relaisstatus zuruecksetzen und
                    // offene Antworten verwerfen.
                    cancelSync()
                    CsvSyncStore.get(context, gate).disable()
                    // Writes a default entity, so caller mode, relay time and notification go back
                    // to their unset values for the new device.
                    db.relayStateDao().upsert(RelayStateEntity())
                    PendingReplyTracker.consume(gate)
                }
                // Runs only after all checks passed and after any reset of the old device's state.
                credentialsStore.save(phoneNumber, password, zoneId, model)
                // Clears an earlier blocking message, such as gate_number_in_use, after a
                // successful save.
                _syncMessage.value = null
                onSaved()
            }
        }
    }

    /** Baut SMS-Befehle fuer die angelegte Modellklasse. */
    private fun getCommands() = DeviceCommands(credentials.value.model)

    /** Initialisiert das Tor per SMS an die hinterlegte Geraete-Nummer. */
    fun initializeDevice() = send(getCommands().initialize(pwd(), relayNumber()), "INITIALIZE")

    // Konvenienz-Delegates (lesen den jeweils aktuellen Zugangsdaten-Zustand).
    private fun pwd() = credentials.value.password
    /**
     * Reads the current value at each call, so code inside a coroutine sees the credentials as
     * they are at that moment, not as they were when the action started.
     */
    private fun relayNumber() = credentials.value.phoneNumber

    /** Versendet einen SMS-Befehl an das Tor. */
    private fun send(
        command: String,
        tag: String,
        pendingReply: PendingReply? = null,
    ) {
        // Ziel einfrieren: die Nummer wird vor dem Start der Coroutine gelesen.
        val number = relayNumber()
        // The flag returned by sendCommand is not examined here. Methods built on send give the UI
        // no message when the SMS does not go out.
        viewModelScope.launch {
            SmsGateway.sendCommand(
                getApplication<Application>(),
                gate,
                number,
                command,
                tag,
                pendingReply,
            )
        }
    }

    /** Sendet den Reset-Befehl an das Geraet. */
    fun sendReset() = send(getCommands().reset(pwd()), "RESET")

    /** Sendet die Passwortaenderung; die Antwort wird als PASSWORD_CHANGE erwartet. */
    fun changePassword(newPassword: String) {
        // Built with the current password. The pending reply records newPassword as its newValue,
        // and this method does not change the credentials store itself.
        val command = getCommands().changePassword(pwd(), newPassword)
        send(
            command,
            "PWD_AENDERN",
            PendingReply(CommandKind.PASSWORD_CHANGE, newValue = newPassword),
        )
    }

// Grants temporary access to an authorized number: the checks, the stored access entry,
// and the SMS that tells the relay about it.

    fun grantTemporary(position: Int, expectedPhone: String, expiresAt: Long, zoneId: String) {
        // Each precondition is a require or requireNotNull, so a failed check throws and ends up
        // in the catch at the bottom as expiry_save_failed. Nothing is written before the last
        // check passes.
        viewModelScope.launch {
            try {
                AccessExpiry.mutex.withLock {
                    val existing = db.temporaryAccessDao().get(position)
                    // A slot whose access SMS is in the SENDING state is left alone.
                    require(existing?.status != "SENDING")
                    // ZoneId.of throws for an unknown id, and that is caught as well. The resolved
                    // id must equal the zone stored with the credentials.
                    require(ZoneId.of(zoneId).id == credentials.value.zoneId)
                    // expiresAt is in epoch milliseconds and must lie in the future when this
                    // check runs.
                    require(expiresAt > System.currentTimeMillis())
                    require(AccessExpiry.canSchedule(getApplication<Application>()))
                    require(SmsGateway.canSend(getApplication<Application>()))
                    require(credentials.value.isConfigured())
                    val relayState = db.relayStateDao().getState()
                    // A missing relay state row fails this check too, because null is not
                    // NUR_AUTORISIERTE.
                    require(relayState?.callerMode == CallerMode.NUR_AUTORISIERTE)
                    val authorized = requireNotNull(db.authorizedNumberDao().getByPosition(position))
                    // The slot must still hold the number the UI showed. If the number was edited
                    // in the meantime, the grant aborts.
                    require(normalizePhoneNumber(authorized.phoneNumber) ==
                        normalizePhoneNumber(expectedPhone))
                    // The token is a fresh UUID. The device number is stored with the entry, and
                    // reopenExpirySms later sends the delete SMS to that stored number.
                    val access = TemporaryAccess(
                        position = position,
                        phoneNumber = authorized.phoneNumber,
                        relayNumber = relayNumber(),
                        expiresAt = expiresAt,
                        token = UUID.randomUUID().toString(),
                        zoneId = zoneId
                    )
                    // Any expiry already set for this position is cancelled before the entry is
                    // replaced.
                    AccessExpiry.cancel(getApplication<Application>(), gate, position)
                    // Upserting by position replaces an earlier entry for the same slot.
                    db.temporaryAccessDao().upsert(access)
                    // Drop the stored entry again when the expiry cannot be scheduled.
                    try {
                        AccessExpiry.schedule(getApplication<Application>(), gate, access)
                    } catch (e: Exception) {
                        db.temporaryAccessDao().delete(position)
                        // Rethrowing after the delete means the outer catch still reports
                        // expiry_save_failed.
                        throw e
                    }
                    // The SMS is sent while the mutex is still held, so other guarded actions wait
                    // until it has gone out.
                    val sent = SmsGateway.sendCommand(
                        getApplication<Application>(), gate, relayNumber(),
                        getCommands().authorizeNumber(pwd(), authorized.phoneNumber, toPositionString(position)),
                        "TEMP_ACCESS_GRANTED"
                    )
                    if (sent) _syncMessage.value = R.string.expiry_saved
                    else {
                        // When the SMS did not go out, the expiry scheduled just before is
                        // cancelled again, and the exception below leads to expiry_save_failed.
                        AccessExpiry.cancel(getApplication<Application>(), gate, position)
                        throw IllegalStateException("SMS permission missing")
                    }
                }
            } catch (e: Exception) {
                _syncMessage.value = R.string.expiry_save_failed
            }
        }
    }

    /**
     * Only AccessExpiry.cancel is called here. This method writes nothing to the database itself.
     */
    fun removeExpiry(position: Int) {
        viewModelScope.launch {
            AccessExpiry.mutex.withLock {
                val entry = db.temporaryAccessDao().get(position)
                // Entries that are still being sent are not cancelled.
                if (entry?.status == "SENDING") return@withLock
                AccessExpiry.cancel(getApplication(), gate, position)
            }
        }
    }

    /**
     * The entry is re-armed under the mutex, but dispatch runs after the lock has been released.
     * withLock returns either the re-armed entry or null.
     */
    fun retryExpiry(position: Int) {
        viewModelScope.launch {
            val scheduled = AccessExpiry.mutex.withLock {
                val entry = db.temporaryAccessDao().get(position)
                // Only a failed expiry whose deadline has already passed is
                // re-armed with a fresh token.
                if (entry == null ||
                    entry.status != "FAILED" ||
                    entry.expiresAt > System.currentTimeMillis()
                ) return@withLock null
                // For a FAILED entry whose expiresAt was an hour ago, the entry gets a new token
                // and the status SCHEDULED. A FAILED entry that expires tomorrow stays as it is.
                val armed = entry.copy(
                    token = UUID.randomUUID().toString(),
                    status = "SCHEDULED",
                )
                db.temporaryAccessDao().upsert(armed)
                armed
            }
            if (scheduled != null) {
                // dispatch receives the new token, which matches the row just written.
                AccessExpiry.dispatch(
                    getApplication(), gate, scheduled.position, scheduled.token
                )
            }
        }
    }

    /** Passes a manually entered SMS reply (trimmed, if not empty) to the
     *  reply processor. */
    fun submitManualReply(text: String) {
        // Input made only of whitespace becomes empty and is dropped without launching anything.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // The trimmed text goes to the same processor for this gate that handles received
            // replies.
            ReplyProcessor.process(getApplication(), gate, trimmed)
        }
    }

    /** Verwirft die wartende manuelle Antwort für dieses Tor. */
    fun discardManualReply() {
        // Runs synchronously with no coroutine. This is the only place here that calls discard,
        // while saveCredentials and probe call consume.
        PendingReplyTracker.discard(gate)
    }

    /** Sendet die Lösch-SMS erneut, solange der Zugang im Status REMINDED ist. */
    fun reopenExpirySms(position: Int) {
        // Does not take AccessExpiry.mutex, unlike most other methods that work with time-limited
        // access.
        viewModelScope.launch {
            // Returns without a message when no entry exists, or when the entry's status is
            // anything other than REMINDED.
            val entry = db.temporaryAccessDao().get(position) ?: return@launch
            if (entry.status != "REMINDED") return@launch

            val slot = toPositionString(position)

            // The command uses the current password, but it goes to entry.relayNumber, the device
            // number recorded when the access was granted.
            val cmd = getCommands().deleteNumber(pwd(), slot)
            val sent = SmsGateway.sendCommand(
                context = getApplication(),
                gate = gate,
                phoneNumber = entry.relayNumber,
                command = cmd,
                label = "TEMP_ACCESS_EXPIRED"
            )
            // Only a failed send produces a message. A successful send does not change the entry's
            // status here; markExpirySent does that.
            if (!sent) {
                _syncMessage.value = R.string.manual_no_sms_app
            }
        }
    }

    /**
     * Eagerly collects from construction until viewModelScope is cancelled, unlike the
     * WhileSubscribed flows above.
     */
    val smsLog: StateFlow<List<SmsLogEntry>> =
        db.smsLogDao().observeRecent().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Passes the entry's current token and REMINDED as the expected status to transition. Nothing
     * happens when the slot has no entry.
     */
    fun markExpirySent(position: Int) {
        viewModelScope.launch {
            AccessExpiry.mutex.withLock {
                db.temporaryAccessDao().get(position)?.let {
                    db.temporaryAccessDao().transition(position, it.token, expected = "REMINDED", status = "SENT")
                }
            }
        }
    }

    /**
     * Sets sync_stopped even when no job was running. saveCredentials calls this on a device
     * change as well.
     */
    fun cancelSync() {
        // detectFamily also stores its job here, so this stops a detection too. Its
        // CancellationException handler then resets detection to null.
        syncJob?.cancel()
        _syncProgress.value = null
        _syncMessage.value = R.string.sync_stopped
    }

    /**
     * Touches only the local row and sends no SMS, so the device keeps the number.
     */
    fun deleteNumberLocally(position: Int) {
        viewModelScope.launch {
            AccessExpiry.mutex.withLock {
                db.authorizedNumberDao().deleteByPosition(position)
            }
        }
    }

    /**
     * The range check runs before launching. For a model whose maxUsers is 200, positions 0 and
     * 201 return silently without any message.
     */
    fun authorizeNumber(name: String, phoneNumber: String, position: Int) {
        if (position !in 1..credentials.value.model.maxUsers) return
        viewModelScope.launch {
            // Serialisiert mit der Ablaufverwaltung der Zeitzugänge.
            AccessExpiry.mutex.withLock {
                // Reads the time-limited access entry for the same slot to protect a grant in
                // progress.
                val schedule = db.temporaryAccessDao().get(position)
                if (schedule?.status == "SENDING") {
                    // Für diesen Platz wird gerade ein Zeitzugang gesendet.
                    _syncMessage.value = R.string.expiry_sending
                    return@withLock
                }
                // A time-limited access for the same number does not block the change. Only a
                // different number does.
                if (schedule != null && normalizePhoneNumber(schedule.phoneNumber) != normalizePhoneNumber(phoneNumber)) {
                    // Ein hinterlegter Zeitzugang unter einer anderen Nummer blockiert die Änderung.
                    _syncMessage.value = R.string.expiry_change_phone_first
                    return@withLock
                }
                // The local row is written before the SMS and does not depend on whether the SMS
                // is sent. Its source is APP.
                db.authorizedNumberDao().upsert(AuthorizedNumber(position, name, phoneNumber, source = ValueSource.APP, updatedAt = System.currentTimeMillis()))
                // The result of the send is not examined.
                SmsGateway.sendCommand(
                    getApplication(),
                    gate,
                    relayNumber(),
                    getCommands().authorizeNumber(pwd(), phoneNumber, toPositionString(position)),
                    "TEL_AUTORISIEREN"
                )
            }
        }
    }

    /**
     * Registers a QUERY_NUMBER pending reply for this position, so the reply can be matched to the
     * slot.
     */
    fun queryNumber(position: Int) {
        send(getCommands().queryNumber(pwd(), toPositionString(position)), "TEL_ABFRAGEN",
             PendingReply(CommandKind.QUERY_NUMBER, position))
    }

    /**
     * Unlike authorizeNumber, this method does not look at time-limited access. It sends the SMS
     * first and changes the local data second.
     */
    fun deleteNumber(position: Int) {
        viewModelScope.launch {
            // Serialisiert mit der Ablaufverwaltung der Zeitzugänge.
            AccessExpiry.mutex.withLock {
                val ok = SmsGateway.sendCommand(
                    getApplication(),
                    gate,
                    relayNumber(),
                    getCommands().deleteNumber(pwd(), toPositionString(position)),
                    "TEL_LOESCHEN"
                )
                // The local row is removed only after the send succeeded, so a failed SMS leaves
                // both the device and the list as they were.
                if (ok) db.authorizedNumberDao().deleteByPosition(position)
                else _syncMessage.value = R.string.sms_not_sent_permission
            }
        }
    }

    /**
     * Stores the value locally without any SMS. Unlike authorizeNumber, there is no SENDING check.
     */
    fun updateNumberManually(position: Int, name: String, phoneNumber: String) {
        val cred = credentials.value
        if (position !in 1..cred.model.maxUsers) return
        viewModelScope.launch {
            AccessExpiry.mutex.withLock {
                val schedule = db.temporaryAccessDao().get(position)
                if (schedule != null && normalizePhoneNumber(schedule.phoneNumber) != normalizePhoneNumber(phoneNumber)) {
                    // Ein hinterlegter Zeitzugang unter einer anderen Nummer blockiert die Änderung.
                    _syncMessage.value = R.string.expiry_change_phone_first
                    return@withLock
                }
                db.authorizedNumberDao().upsert(AuthorizedNumber(position, name, phoneNumber, source = ValueSource.APP, updatedAt = System.currentTimeMillis()))
            }
        }
    }

    /**
     * Uses the positions currently in authorizedNumbers. When the list is empty, syncPositions
     * returns at once.
     */
    fun syncKnownPositions() {
        syncPositions(authorizedNumbers.value.map { it.position }, compareOnly = false)
    }

    /**
     * For example, syncRange(3, 5) queries 3, 4 and 5. When from is greater than to, the range is
     * empty and nothing happens.
     */
    fun syncRange(from: Int, to: Int) {
        syncPositions((from..to).toList(), compareOnly = false)
    }

    /**
     * Queries the positions one at a time, waiting for each reply before sending the next. The
     * first stop, whether it is a pending reply, a failed send or a timeout, sets its message and
     * ends the whole run.
     */
    private fun syncPositions(positions: List<Int>, compareOnly: Boolean) {
        // An empty list, any position outside the model's range, or a job that is still running
        // makes the call return without a message.
        if (positions.isEmpty()) return
        if (positions.any { it !in 1..credentials.value.model.maxUsers }) return
        if (syncJob?.isActive == true) return

        // Im manuellen Modus ist nur eine einzelne Abfrage moeglich.
        if (SmsMode.manual && positions.size > 1) {
            // Only the manual-mode refusal sets a message among the early exits.
            _syncMessage.value = R.string.manual_not_available
            return
        }

        // The job is stored before it runs, so a second call sees it as active and returns.
        syncJob = viewModelScope.launch {
            // Clears any message left over from an earlier run before the new one starts.
            _syncMessage.value = null
            try {
                // Beim Abgleich vorherige Geraetedaten verwerfen.
                if (compareOnly) db.deviceSnapshotDao().clear()

                // Progress reports index before the send, so the bar shows the current position as
                // not yet done.
                positions.forEachIndexed { index, position ->
                    _syncProgress.value = SyncProgress(index, positions.size)
                    // Abbrechen, solange noch eine Antwort aussteht.
                    if (PendingReplyTracker.isWaiting(gate)) {
                        // A reply that is still outstanding from earlier stops the sync instead of
                        // overlapping with it. The finally block still clears the progress.
                        _syncMessage.value = R.string.sync_reply_pending
                        return@launch
                    }
                    // The label and the compareOnly flag on the pending reply tell sync and
                    // comparison apart for whoever processes the reply.
                    val sent = SmsGateway.sendCommand(
                        getApplication(),
                        gate,
                        relayNumber(),
                        getCommands().queryNumber(pwd(), toPositionString(position)),
                        if (compareOnly) "TEL_ABGLEICH" else "TEL_ABFRAGEN",
                        PendingReply(
                            CommandKind.QUERY_NUMBER, position, compareOnly = compareOnly
                        )
                    )
                    // A failed send ends the run with sms_not_sent_permission, and the positions
                    // after it are not queried.
                    if (!sent) {
                        _syncMessage.value = R.string.sms_not_sent_permission
                        return@launch
                    }
                    // Progress counts a position as done once its SMS has gone out, before its
                    // reply arrives.
                    _syncProgress.value = SyncProgress(index + 1, positions.size)

                    // Auf die Antwort warten, spaetestens aber nach Timeout.
                    var waited = 0
                    // Polls once a second for at most 60 checks, so each position waits roughly
                    // one minute.
                    while (PendingReplyTracker.isWaiting(gate) && waited < 60) {
                        delay(1000)
                        waited++
                    }
                    // Still waiting after the loop means the reply timed out, and the remaining
                    // positions are skipped.
                    if (PendingReplyTracker.isWaiting(gate)) {
                        _syncMessage.value = R.string.sync_timeout
                        return@launch
                    }
                }
                // Reached only when every position got its reply.
                _syncMessage.value = R.string.sync_complete
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine finishes as cancelled. The finally
                // block still clears the progress, and cancelSync sets its own message.
                throw e
            } catch (e: Exception) {
                // Any other exception from the DAO or the gateway ends the run with sync_failed.
                _syncMessage.value = R.string.sync_failed
            } finally {
                // Runs on every exit, including the early returns and cancellation.
                _syncProgress.value = null
            }
        }
    }

    /**
     * The local caller mode is set before the SMS is sent, and it is not rolled back if the SMS
     * fails.
     */
    fun setAllowAllCallers() {
        viewModelScope.launch {
            // Serialisiert ueber den Mutex von AccessExpiry.
            AccessExpiry.mutex.withLock {
                // Gibt es Ablaufsetzungen, die nicht im Status SENT sind,
                // bleibt der Wechsel in den Modus ALLE gesperrt.
                if (db.temporaryAccessDao().getAll().any { it.status != "SENT" }) {
                    // Any entry that has not reached SENT, whatever its status, blocks the switch.
                    _syncMessage.value = R.string.expiry_mode_locked
                    // Returning from launch inside withLock still releases the mutex, because
                    // withLock unlocks in a finally.
                    return@launch
                }
                // When no relay state row exists, the update starts from a default entity.
                val state = db.relayStateDao().getState() ?: RelayStateEntity()
                db.relayStateDao().upsert(
                    state.copy(
                        callerMode = CallerMode.ALLE,
                        callerModeSource = ValueSource.APP,
                        callerModeUpdatedAt = System.currentTimeMillis()
                    )
                )
                // The result of the send is not examined, while the mode is already stored as
                // ALLE.
                SmsGateway.sendCommand(
                    getApplication(), gate, relayNumber(),
                    getCommands().allowAllCallers(pwd()), "MODUS_ALLE"
                )
            }
        }
    }

// Drives the gate relay: caller mode, relay time, notifications, opening the gate
// and comparing device positions.

    // ---- Anrufmodus und Schaltzeit ----

    fun setAllowOnlyAuthorized() = updateAndSend(
        getCommands().allowOnlyAuthorized(pwd()),
        "MODUS_AUTORISIERT"
    ) {
        // Records the new mode as set by the app, with the current time.
        it.copy(
            callerMode = CallerMode.NUR_AUTORISIERTE,
            callerModeSource = ValueSource.APP, callerModeUpdatedAt = System.currentTimeMillis()
        )
    }

    /**
     * The pending reply of the QUERY_CALLER_MODE kind carries no position, since the mode applies
     * to the whole device.
     */
    fun queryCallerMode() = send(
        getCommands().queryCallerMode(pwd()), "MODUS_ABFRAGEN",
        PendingReply(CommandKind.QUERY_CALLER_MODE)
    )

    /**
     * Local only: no SMS is sent, and the value is still marked with the source APP.
     */
    fun updateCallerModeManually(mode: CallerMode) = updateStateOnly {
        it.copy(
            callerMode = mode, callerModeSource = ValueSource.APP,
            callerModeUpdatedAt = System.currentTimeMillis()
        )
    }

    /**
     * The command is built immediately, when this is called, while the local update and the send
     * run later in updateAndSend's coroutine.
     */
    fun setRelayTime(seconds: Double) = updateAndSend(
        getCommands().setRelayTime(pwd(), seconds), "SCHALTZEIT_SETZEN"
    ) {
        it.copy(
            relayTimeSeconds = seconds, relayTimeSource = ValueSource.APP,
            relayTimeUpdatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Sends the query with a QUERY_RELAY_TIME pending reply, so the answer can be recognised.
     */
    fun queryRelayTime() = send(
        getCommands().queryRelayTime(pwd()), "SCHALTZEIT_ABFRAGEN",
        PendingReply(CommandKind.QUERY_RELAY_TIME)
    )

    /**
     * Writes the relay time locally with the source APP and sends no SMS.
     */
    fun updateRelayTimeManually(seconds: Double) = updateStateOnly {
        it.copy(
            relayTimeSeconds = seconds, relayTimeSource = ValueSource.APP,
            relayTimeUpdatedAt = System.currentTimeMillis()
        )
    }

    // ---- Benachrichtigung ----

    fun enableNotification() = setNotification(true)

    /**
     * Shares setNotification with enableNotification, so the same check for manual mode applies.
     */
    fun disableNotification() = setNotification(false)

    private fun setNotification(enabled: Boolean) {
        // May return several commands. The size of the list decides whether manual mode can handle
        // it.
        val commands = getCommands().notificationCommands(pwd(), enabled)
        // The destination is taken before launching, so all commands go to the same number even if
        // the credentials change during the sequence.
        val destination = relayNumber()
        // Mehrteilige Befehlsfolgen sind im Manuell-Modus nicht verfuegbar.
        if (SmsMode.manual && commands.size > 1) {
            // Nothing is sent and no state changes when manual mode would need more than one SMS.
            _syncMessage.value = R.string.manual_not_available
            return
        }
        // The commands go out in order; the enabled state is stored only when all were sent.
        viewModelScope.launch { NotificationSetter.set(commands, this@IxmezoViewModel, destination, enabled) }
    }

    /**
     * Queries the notification state with a QUERY_NOTIFICATION pending reply.
     */
    fun queryNotification() = send(
        getCommands().queryNotification(pwd()), "BENACHRICHTIGUNG_ABFRAGEN",
        PendingReply(CommandKind.QUERY_NOTIFICATION)
    )

    /**
     * Writes the notification flag locally with the source APP and sends no SMS.
     */
    fun updateNotificationManually(enabled: Boolean) = updateStateOnly {
        it.copy(
            notificationEnabled = enabled, notificationSource = ValueSource.APP,
            notificationUpdatedAt = System.currentTimeMillis()
        )
    }

    // ---- Relais ----

    fun relayOn() = send(getCommands().relayOn(pwd()), "RELAIS_AN")

    /**
     * Like relayOn, this is fire-and-forget and expects no reply.
     */
    fun relayOff() = send(getCommands().relayOff(pwd()), "RELAIS_AUS")

    // ---- Signalstaerke ----

    fun querySignalStrength() = send(
        getCommands().querySignalStrength(pwd()), "SIGNAL_ABFRAGEN",
        PendingReply(CommandKind.QUERY_SIGNAL)
    )

    /**
     * Writes the local state first and sends second, so the UI shows the new value even if the SMS
     * does not go out.
     */
    private fun updateAndSend(
        command: String, label: String,
        localUpdate: (RelayStateEntity) -> RelayStateEntity
    ) {
        viewModelScope.launch {
            // The base is the cached StateFlow value, not a fresh read from the DAO. It stays the
            // default entity until relayState has collected.
            val current = relayState.value
            db.relayStateDao().upsert(localUpdate(current))
            // The relay number is read here, inside the coroutine, at the moment of sending.
            SmsGateway.sendCommand(getApplication<Application>(), gate, relayNumber(), command, label)
        }
    }

    /**
     * Applies the same transformation as updateAndSend but never sends an SMS.
     */
    private fun updateStateOnly(localUpdate: (RelayStateEntity) -> RelayStateEntity) {
        viewModelScope.launch {
            // Also builds on relayState.value, so it needs the flow to have collected the stored
            // row first.
            db.relayStateDao().upsert(localUpdate(relayState.value))
        }
    }

    // Das Ergebnis der letzten Toroeffnung.
    private val _openResult = MutableStateFlow<GateActions.Result?>(null)
    /**
     * Null means no result to show. clearOpenResult sets it back after the UI has handled the
     * result.
     */
    val openResult: StateFlow<GateActions.Result?> = _openResult

    /**
     * The result of each open replaces the previous one, and concurrent calls finish in whatever
     * order GateActions returns.
     */
    fun openGate(method: OpenMethod) {
        viewModelScope.launch {
            // All of the opening work happens in GateActions.open. This method only stores its
            // result.
            _openResult.value = GateActions.open(getApplication<Application>(), gate, method)
        }
    }

    /**
     * Clears the result so the same outcome is not shown twice.
     */
    fun clearOpenResult() {
        _openResult.value = null
    }

    /** Das Oeffnungsverfahren merken. */
    fun setOpenMethod(method: OpenMethod) {
        // Stored in this gate's settings. The widgets are refreshed afterwards so they pick up the
        // new method.
        settingsStore.update { it.copy(openMethod = method) }
        // Die Widgets zeigen das Verfahren an.
        GateWidgetProvider.updateAll(getApplication<Application>())
    }

    /**
     * The quick row's save before opening. These relays have one relay (channel 1) and store
     * neither program flag, so there is nothing to change.
     */
    @Suppress("UNUSED_PARAMETER")
    fun saveSettings(secondsInProgram: Boolean, phoneInProgram: Boolean, relayChannel: Int) = Unit

    /** One entry of a command table: how long it holds, and how often it repeats. */
    data class CommandEntry(val seconds: Int, val repeat: Int)

    // ---- Abgleich ----

    fun compareRange(from: Int, to: Int) = syncPositions((from..to).toList(),
        compareOnly = true
    )

    /**
     * Compares only the positions that already have a local number. Slots that are empty locally
     * are not queried.
     */
    fun compareKnownPositions() = syncPositions(
        authorizedNumbers.value.map { it.position }, compareOnly = true
    )

    /**
     * Clearing the snapshots makes the comparison flow emit again with an empty device side.
     */
    fun clearComparison() {
        viewModelScope.launch { db.deviceSnapshotDao().clear() }
    }

    // -- Speicherplatz-Erkennung ------------------------------------------

    /**
     * Übernimmt die Geräte-Antwort für den Speicherplatz als Wert mit der
     * Quelle DEVICE. Ist für den Platz ein befristeter Zugang mit einer
     * anderen Nummer geplant, bleibt alles unverändert und es wird nur ein
     * Hinweis gemeldet.
     */
    fun adoptDeviceValue(position: Int) {
        // Taking the device value is serialised with the expiry handling, because it may change a
        // slot that has a time-limited access.
        viewModelScope.launch {
            AccessExpiry.mutex.withLock {
                // first() takes the current snapshot list once. When there is no answer for this
                // position, nothing changes.
                val answer = db.deviceSnapshotDao().observeAll().first()
                    .firstOrNull { it.position == position } ?: return@withLock
                val scheduled = db.temporaryAccessDao().get(position)
                // If an access for number A is scheduled and the device reports the slot empty, or
                // reports another number, the change is blocked. A report of A in a format that
                // normalizes to the same number passes.
                if (scheduled != null && (answer.phoneNumber == null ||
                        normalizePhoneNumber(scheduled.phoneNumber) !=
                        normalizePhoneNumber(answer.phoneNumber))
                ) {
                    _syncMessage.value = R.string.expiry_change_phone_first
                    return@withLock
                }
                // A null number means the device reports the slot empty, so the local row is
                // deleted.
                if (answer.phoneNumber == null) {
                    db.authorizedNumberDao().deleteByPosition(position)
                } else {
                    // Keeps the existing local name, or an empty one, and marks the number as
                    // coming from the device.
                    db.authorizedNumberDao().upsert(
                        AuthorizedNumber(
                            position = position,
                            name = db.authorizedNumberDao().getByPosition(position)?.name.orEmpty(),
                            phoneNumber = answer.phoneNumber,
                            source = ValueSource.DEVICE,
                            updatedAt = System.currentTimeMillis(),
                        )
                    )
                }
                // The snapshot is stored again with a new queriedAt, recording when the value was
                // taken over.
                db.deviceSnapshotDao().upsert(answer.copy(queriedAt = System.currentTimeMillis()))
            }
        }
    }

    /**
     * Removes one device answer. This changes the comparison, but the authorized numbers stay as
     * they are.
     */
    fun forgetDeviceAnswer(position: Int) {
        viewModelScope.launch { db.deviceSnapshotDao().delete(position) }
    }

    /**
     * Erkennt die Geräte-Familie: sendet nacheinander die Legacy- und die
     * Modern-Abfrage und ordnet das Gerät danach ein, welche beantwortet wurde.
     */
    fun detectFamily() {
        // Detection needs two SMS in a row, so manual mode refuses it with a message.
        if (SmsMode.manual) {
            _syncMessage.value = R.string.manual_not_available
            return
        }
        // Returns silently while a sync or another detection is running.
        if (syncJob?.isActive == true) return
        if (_detection.value?.running == true) return
        // Uses syncJob, so a running detection blocks syncs and cancelSync stops it.
        syncJob = viewModelScope.launch {
            _detection.value = Detection(running = true)
            try {
                // The probes run in sequence, and each can take up to about 122 seconds, so a full
                // detection can take around four minutes.
                val legacy = probe(FamilyDetection.legacyProbe(pwd()), CommandKind.DETECT_LEGACY)
                val modern = probe(FamilyDetection.modernProbe(pwd()), CommandKind.DETECT_MODERN)
                // classify receives only whether each probe got an answer. The raw texts are kept
                // for display.
                _detection.value = Detection(
                    running = false,
                    family = FamilyDetection.classify(legacy != null, modern != null),
                    legacyReply = legacy,
                    modernReply = modern,
                )
            } catch (e: CancellationException) {
                // On cancellation, the detection state is cleared before the exception is
                // rethrown.
                _detection.value = null
                throw e
            } catch (e: Exception) {
                _detection.value = null
                // Every other failure, including the IllegalStateException from check(sent) in
                // probe, is reported with this message.
                _syncMessage.value = R.string.sms_not_sent_permission
            }
        }
    }

    /**
     * Clears the shown result. A detection in progress is not affected.
     */
    fun clearDetection() {
        _detection.value = null
    }

    /**
     * Schickt [command] als Befehl der Art [kind] ans Relais und wartet bis zu
     * 120 s auf die Antwort. Liefert den Text der danach empfangenen SMS dieser
     * Art oder null.
     */
    private suspend fun probe(command: String, kind: CommandKind): String? {
        // Taken before sending, so a reply that arrives right after the send still counts as
        // received at or after sentAt.
        val sentAt = System.currentTimeMillis()
        val sent = SmsGateway.sendCommand(getApplication(), gate, relayNumber(), command,
            kind.name, PendingReply(kind))
        // check throws IllegalStateException when the SMS was not sent, which detectFamily
        // catches.
        check(sent)
        val timeoutMs = 120_000
        var waited = 0
        // Polls once a second, so the 120,000 ms limit allows at most 120 checks.
        while (PendingReplyTracker.isWaiting(gate) && waited < timeoutMs) {
            delay(1000); waited += 1000
        }
        // The extra 2-second pause happens only when the wait ended before the timeout. After a
        // timeout the log is read at once.
        if (!PendingReplyTracker.isWaiting(gate)) delay(2_000)
        // consume is called on both outcomes, reply or timeout, before the log is read.
        PendingReplyTracker.consume(gate)
        // Only SMS of this kind received at or after sentAt count, so older replies are ignored.
        // Null if none arrived.
        // lastReceived matches its pattern against the text, so "%" takes the newest reply and the
        // label check keeps it only when it answered this kind.
        return db.smsLogDao().lastReceived("%", sentAt)?.takeIf { it.label == kind.name }?.text
    }

    // ── Verbindungsprüfung ────────────────────────────────────────────────────
    fun setHealthInterval(hours: Int) {
        // it is the previous settings, so healthRefAt receives the old lastProbeAt. Enabling 24
        // hours with lastProbeAt at 0 sets lastProbeAt to now and healthRefAt to 0. Setting 0
        // hours keeps lastProbeAt as it was.
        settingsStore.update { it.copy(
            healthIntervalHours = hours,
            // Beim ersten Einschalten ohne bisherige Prüfung gilt jetzt als letzte Prüfung.
            lastProbeAt = if (hours > 0 && it.lastProbeAt == 0L) System.currentTimeMillis() else it.lastProbeAt,
            healthRefAt = it.lastProbeAt
        ) }
        // Called after every change, including setting 0 hours, so the scheduling can follow the
        // new interval.
        HealthCheck.ensureScheduled(getApplication())
    }

    // ── Sim-Guthaben ──────────────────────────────────────────────────────────
    fun setSimBalance(balanceCents: Long?, costPerReplyCents: Long, warnBelowCents: Long, validUntilEpochDay: Long?) {
        // A new balance starts a new count: repliesSinceBalance goes back to 0 and balanceAlerted
        // to false. validityAlerted stays true only if it was already true and the date is
        // unchanged. A new date clears it.
        settingsStore.update { it.copy(
            balanceCents = balanceCents,
            balanceSetAt = System.currentTimeMillis(),
            costPerReplyCents = costPerReplyCents,
            repliesSinceBalance = 0,
            warnBelowCents = warnBelowCents,
            validUntilEpochDay = validUntilEpochDay,
            balanceAlerted = false,
            validityAlerted = it.validityAlerted && it.validUntilEpochDay == validUntilEpochDay
        ) }
        // Scheduling is refreshed so the new balance and validity date are checked.
        HealthCheck.ensureScheduled(getApplication())
    }

    // ── Tore verwalten ────────────────────────────────────────────────────────
    /** Wechselt das aktive Tor. */
    fun selectGate(id: String) { registry.select(id) }

    /** Legt ein neues Tor an und wechselt direkt hinein. */
    fun addGate(name: String) { registry.select(registry.add(name).id) }

    fun renameGate(name: String) {
        // Renames the gate this instance is bound to, not the gate selected in the registry.
        registry.rename(gate, name)
        GateWidgetProvider.updateAll(getApplication())
    }

    /** Löscht das aktive Tor samt seinen Daten. Das Standard-Tor bleibt immer;
     *  andere Tore werden nur gelöscht, wenn kein temporärer Zugang einen
     *  anderen Status als SENT hat und die CSV-Synchronisation aus ist. Sonst
     *  wird ein Hinweis gesetzt und false geliefert. */
    suspend fun deleteGate(): Boolean = AccessExpiry.mutex.withLock {
        // The default gate is never deleted, and nothing changes when this method is called on it.
        if (gate == DEFAULT_GATE) return false
        // Any entry that is not SENT, such as SCHEDULED, SENDING, FAILED or REMINDED, blocks the
        // deletion.
        val hasUnsettled = db.temporaryAccessDao().getAll().any { it.status != "SENT" }
        val csvAutoSyncEnabled = csv.config.value.enabled
        if (hasUnsettled || csvAutoSyncEnabled) {
            _syncMessage.value = R.string.gate_delete_blocked
            return false
        }
        // The running sync or detection is cancelled before the data is deleted, so it does not
        // keep writing to the gate's data.
        syncJob?.cancel()
        // Deletes this gate's data. The return value tells the caller to leave this gate.
        deleteGateData(getApplication(), gate)
        GateWidgetProvider.updateAll(getApplication())
        // The background jobs are scheduled again after the deletion, so they follow the remaining
        // gates.
        CsvSyncJobs.ensureScheduled(getApplication())
        HealthCheck.ensureScheduled(getApplication())
        return true
    }

    // ── Backup ────────────────────────────────────────────────────────────────
    fun exportBackup(uri: Uri, password: String) {
        // Both outcomes end up in backupMessage as text. Cancellation is rethrown and leaves the
        // message unchanged.
        viewModelScope.launch {
            val app = getApplication<Application>()
            _backupMessage.value = try {
                // The data is encrypted with the password before the IO dispatch, so only the
                // finished payload is written.
                val payload = BackupCodec.encrypt(BackupManager.export(app), password.toCharArray())
                // Only the file write is moved to Dispatchers.IO. The export and the encryption
                // run on the coroutine's current dispatcher.
                withContext(Dispatchers.IO) {
                    ExportBackupWriter.write(app, uri, payload)
                }
                app.getString(R.string.backup_export_done)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                app.getString(R.string.backup_export_failed)
            }
        }
    }

    /** Importiert ein Backup aus der Datei unter [uri]. */
    fun importBackup(uri: Uri, password: String, onRestored: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Stays false unless every step up to the import succeeds.
            var restored = false
            val msg = try {
                // Reading the file is moved to the IO dispatcher. Decrypting and importing happen
                // after that.
                val encrypted = withContext(Dispatchers.IO) {
                    ImportBackupReader.read(app, uri)
                }
                val json = BackupCodec.decrypt(encrypted, password.toCharArray())
                val result = BackupManager.import(app, json)
                // Scheduling is refreshed after an import, so the health checks follow the
                // restored settings.
                HealthCheck.ensureScheduled(app)
                restored = true
                // The message includes both counts. An import that skipped everything still counts
                // as restored.
                app.getString(R.string.backup_import_done, result.imported, result.skipped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: BackupCodec.WrongPasswordException) {
                // A wrong password gets its own message. Every other failure, including unreadable
                // or malformed files, gets backup_invalid_file.
                app.getString(R.string.backup_wrong_password)
            } catch (e: Exception) {
                app.getString(R.string.backup_invalid_file)
            }
            // The message is set before the callback, so the caller can rely on it being present.
            _backupMessage.value = msg
            // Tells the caller whether the file was restored.
            onRestored(restored)
        }
    }

    /**
     * Clears the backup message once the UI has shown it.
     */
    fun clearBackupMessage() { _backupMessage.value = null }

    // ── Cloud-Backup ───────────────────────────────────────────────────────────

    private val _cloudBusy = MutableStateFlow(false)
    /**
     * Flags that a cloud action is running. cloud sets it at the start and clears it in finally.
     */
    val cloudBusy: StateFlow<Boolean> = _cloudBusy

    private val _cloudMessage = MutableStateFlow<Int?>(null)
    /**
     * Holds a string resource id for the outcome of the last cloud action.
     */
    val cloudMessage: StateFlow<Int?> = _cloudMessage

    /**
     * Führt eine Cloud-Aktion aus, solange keine andere läuft.
     * [block] liefert die Erfolgsmeldung; jede Fehlerklasse wird auf eine
     * verständliche Meldung abgebildet.
     */
    private fun cloud(block: suspend () -> Int) {
        // A call made while another cloud action is running is dropped without any message.
        if (_cloudBusy.value) return
        viewModelScope.launch {
            _cloudBusy.value = true
            // The block's success id and every mapped failure id go to cloudMessage. Cancellation
            // leaves the message untouched.
            _cloudMessage.value = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CloudBackup.WrongCredentialsException) {
                R.string.cloud_wrong_credentials
            } catch (e: BackupCodec.WrongPasswordException) {
                // A wrong backup password is reported with the same message as wrong cloud
                // credentials.
                R.string.cloud_wrong_credentials
            } catch (e: CloudBackup.NotFoundException) {
                R.string.cloud_not_found
            } catch (e: CloudBackup.RateLimitedException) {
                R.string.cloud_rate_limited
            } catch (e: Exception) {
                R.string.cloud_failed
            } finally {
                // Runs on every exit, including cancellation, so the busy flag never stays set.
                _cloudBusy.value = false
            }
        }
    }

    fun enableCloudBackup(password: String) = cloud {
        // The message id below is returned only when enable completes without throwing.
        CloudBackup.enable(getApplication(), password)
        R.string.cloud_enabled
    }

    fun cloudBackupNow() = cloud {
        // Returns cloud_backup_done once backupNow completes.
        CloudBackup.backupNow(getApplication())
        R.string.cloud_backup_done
    }

    fun disableCloudBackup(deleteOnServer: Boolean) = cloud {
        // deleteOnServer is passed straight through to CloudBackup.disable.
        CloudBackup.disable(getApplication(), deleteOnServer)
        R.string.cloud_disabled
    }

    fun restoreCloudBackup(customerId: String, password: String, onRestored: () -> Unit = {}) = cloud {
        val ctx = getApplication<Application>()
        // Restores with the customer id and password given by the user, not with the stored cloud
        // settings.
        val result = CloudBackup.restore(ctx, customerId, password)
        // Beim Zurückspielen den Gesundheitscheck mit einplanen.
        HealthCheck.ensureScheduled(ctx)
        // onRestored runs only when at least one item was imported. For example, imported = 3
        // calls it and shows cloud_restored, while 0 skips it and shows cloud_restored_nothing.
        if (result.imported > 0) onRestored()
        if (result.imported > 0) R.string.cloud_restored else R.string.cloud_restored_nothing
    }

    /**
     * Clears the cloud message once the UI has shown it.
     */
    fun clearCloudMessage() { _cloudMessage.value = null }

    /** 8 → "008": Position dreistellig mit führenden Nullen. */
    private fun toPositionString(position: Int): String = position.toString().padStart(3, '0')
}
