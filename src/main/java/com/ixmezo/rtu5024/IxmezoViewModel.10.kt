package com.ixmezo.rtu5024

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.backup.BackupCodec
import com.ixmezo.rtu5024.backup.BackupManager
import com.ixmezo.rtu5024.csv.CsvController
import com.ixmezo.rtu5024.csv.CsvSyncJobs
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.deleteGateData
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import com.ixmezo.rtu5024.sms.SmsGateway
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var gate: String

    private lateinit var db: AppDatabase
    private lateinit var settingsStore: GateSettingsStore
    private lateinit var registry: GateRegistry
    private lateinit var csv: CsvController

    private lateinit var _syncMessage: MutableStateFlow<Int?>
    private lateinit var _backupMessage: MutableStateFlow<String?>
    lateinit var backupMessage: StateFlow<String?>
        private set

    private var syncJob: Job? = null

    /**
     * Schickt [command] als Befehl der Art [kind] ans Relais und wartet bis zu
     * 120 s auf die Antwort. Liefert den Text der danach empfangenen SMS dieser
     * Art oder null.
     */
    private suspend fun probe(command: String, kind: CommandKind): String? {
        val sentAt = System.currentTimeMillis()
        val sent = SmsGateway.sendCommand(getApplication(), gate, relayNumber(), command,
            kind.name, PendingReply(kind))
        // A failed send throws IllegalStateException here, so no reply is awaited and nothing is
        // returned.
        check(sent)
        val timeoutMs = 120_000
        var waited = 0
        // Polls once per second until the reply arrives or 120 s pass, so at most 120 rounds.
        while (PendingReplyTracker.isWaiting(gate) && waited < timeoutMs) {
            delay(1000); waited += 1000
        }
        // Waits 2 s more only when a reply arrived. After a timeout the log is read at once.
        if (!PendingReplyTracker.isWaiting(gate)) delay(2_000)
        // Clears the pending state for this gate even after a timeout.
        PendingReplyTracker.consume(gate)
        // Only SMS of this kind received at or after sentAt count, so older replies are ignored.
        // Null if none arrived.
        return db.smsLogDao().lastReceived(kind.name, sentAt)?.text
    }

    // ── Verbindungsprüfung ────────────────────────────────────────────────────
    fun setHealthInterval(hours: Int) {
        // healthRefAt takes lastProbeAt from before this update. On first enabling, lastProbeAt
        // becomes now while healthRefAt keeps 0.
        settingsStore.update { it.copy(
            healthIntervalHours = hours,
            // Beim ersten Einschalten ohne bisherige Prüfung gilt jetzt als letzte Prüfung.
            lastProbeAt = if (hours > 0 && it.lastProbeAt == 0L) System.currentTimeMillis() else it.lastProbeAt,
            healthRefAt = it.lastProbeAt
        ) }
        HealthCheck.ensureScheduled(getApplication())
    }

    // ── Sim-Guthaben ──────────────────────────────────────────────────────────
    fun setSimBalance(balanceCents: Long?, costPerReplyCents: Long, warnBelowCents: Long, validUntilEpochDay: Long?) {
        // A new balance always re-arms the balance alert and restarts the reply count at 0. The
        // validity alert stays set only if the expiry day is unchanged.
        settingsStore.update { it.copy(
            simBalanceCents = balanceCents,
            simBalanceSetAt = System.currentTimeMillis(),
            simCostPerReplyCents = costPerReplyCents,
            simRepliesSinceSet = 0,
            simWarnBelowCents = warnBelowCents,
            validUntilEpochDay = validUntilEpochDay,
            simBalanceAlerted = false,
            validityAlerted = it.validityAlerted && it.validUntilEpochDay == validUntilEpochDay
        ) }
        HealthCheck.ensureScheduled(getApplication())
    }

    // ── Tore verwalten ────────────────────────────────────────────────────────
    /** Wechselt das aktive Tor. */
    fun selectGate(id: String) { registry.select(id) }

    /** Legt ein neues Tor an und wechselt direkt hinein. */
    fun addGate(name: String) { registry.select(registry.add(name).id) }

    fun renameGate(name: String) {
        registry.rename(gate, name)
        com.ixmezo.rtu5024.widget.GateWidgetProvider.updateAll(getApplication())
    }

    /** Löscht das aktive Tor samt seinen Daten. Das Standard-Tor bleibt immer;
     *  andere Tore werden nur gelöscht, wenn kein temporärer Zugang einen
     *  anderen Status als SENT hat und die CSV-Synchronisation aus ist. Sonst
     *  wird ein Hinweis gesetzt und false geliefert. */
    suspend fun deleteGate(): Boolean = AccessExpiry.mutex.withLock {
        if (gate == "default") return false
        val hasUnsettled = db.temporaryAccessDao().getAll().any { it.status != "SENT" }
        val csvAutoSyncEnabled = csv.config.value.enabled
        if (hasUnsettled || csvAutoSyncEnabled) {
            _syncMessage.value = R.string.gate_delete_blocked
            return false
        }
        // Stops a running sync before this gate's data is removed.
        syncJob?.cancel()
        deleteGateData(getApplication(), gate)
        com.ixmezo.rtu5024.widget.GateWidgetProvider.updateAll(getApplication())
        // Rescheduled after deletion so the background jobs reflect the remaining gates.
        CsvSyncJobs.ensureScheduled(getApplication())
        HealthCheck.ensureScheduled(getApplication())
        return true
    }

    // ── Backup ────────────────────────────────────────────────────────────────
    fun exportBackup(uri: Uri, password: String) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            _backupMessage.value = try {
                val payload = BackupCodec.encrypt(BackupManager.export(app), password.toCharArray())
                withContext(Dispatchers.IO) {
                    // A null stream throws here and ends in the failure message.
                    app.contentResolver.openOutputStream(uri)!!.use { it.write(payload) }
                }
                app.getString(R.string.backup_export_done)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                app.getString(R.string.backup_export_failed)
            }
        }
    }

}
