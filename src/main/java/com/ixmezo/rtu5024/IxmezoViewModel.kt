package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.backup.CloudBackup
import com.ixmezo.rtu5024.backup.CloudBackupState
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.csv.CsvController
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.Gate
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Every store, the database and the CSV controller are opened for this one gate, so a view model
 * only ever shows data of the gate it was created with.
 */
class IxmezoViewModel(application: Application, val gate: String) :
    AndroidViewModel(application) {

    private var syncJob: Job? = null

    private val credentialsStore = RelayCredentialsStore.get(application, gate)
    internal val db = AppDatabase.getInstance(application, gate)
    private val settingsStore = GateSettingsStore.get(application, gate)
    /**
     * The registry takes no gate, so the gate list is shared by all gates.
     */
    private val registry = GateRegistry.get(application)
    /**
     * Passing viewModelScope ties CSV work to this view model, so it is cancelled when the view
     * model is cleared.
     */
    val csv = CsvController(application, gate, viewModelScope)
    val gates: StateFlow<List<Gate>> = registry.gates
    val settings: StateFlow<GateSettings> = settingsStore.settings
    val credentials: StateFlow<RelayCredentials> = credentialsStore.credentials

    /**
     * WhileSubscribed(5000) keeps the database query alive for five seconds after the last
     * collector leaves, so a short gap such as a screen rotation does not restart it. A missing
     * row is replaced by a default entity, so collectors never see null.
     */
    val relayState: StateFlow<RelayStateEntity> =
        db.relayStateDao().observeState()
            .map { it ?: RelayStateEntity() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RelayStateEntity())

    val authorizedNumbers: StateFlow<List<AuthorizedNumber>> =
        db.authorizedNumberDao().observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val temporaryAccess: StateFlow<List<TemporaryAccess>> =
        db.temporaryAccessDao().observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Live reply-wait state of this gate. */
    val pendingReply: StateFlow<PendingReply?> =
        PendingReplyTracker.observe(gate)

    val smsLog: StateFlow<List<SmsLogEntry>> = db.smsLogDao().observeRecent()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Each mutable flow stays private and is exposed read-only, so only this view model can change
     * it. Null means nothing to show.
     */
    private val _syncProgress = MutableStateFlow<SyncProgress?>(null)
    val syncProgress: StateFlow<SyncProgress?> = _syncProgress
    private val _syncMessage = MutableStateFlow<Int?>(null)
    val syncMessage: StateFlow<Int?> = _syncMessage
    private val _openResult = MutableStateFlow<GateActions.Result?>(null)
    val openResult: StateFlow<GateActions.Result?> = _openResult

    /** Backup ↔ device comparison. null until a device snapshot exists. */
    val comparison: StateFlow<DeviceComparison.Report?> =
        combine(
            db.authorizedNumberDao().observeAll(),
            db.deviceSnapshotDao().observeAll()
        ) { active, snapshot ->
            if (snapshot.isEmpty()) null else DeviceComparison.compare(active, snapshot)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _detection = MutableStateFlow<Detection?>(null)
    val detection: StateFlow<Detection?> = _detection
    private val _backupMessage = MutableStateFlow<String?>(null)
    val backupMessage: StateFlow<String?> = _backupMessage

    /**
     * This backup state is created without a gate, unlike the per-gate stores above.
     */
    val cloudBackup: StateFlow<CloudBackupState> = CloudBackup.init(application)
    private val _cloudBusy = MutableStateFlow(false)
    val cloudBusy: StateFlow<Boolean> = _cloudBusy
    private val _cloudMessage = MutableStateFlow<Int?>(null)
    val cloudMessage: StateFlow<Int?> = _cloudMessage
}
