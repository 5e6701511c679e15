package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.SmsMode
import com.ixmezo.rtu5024.widget.GateWidgetProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Drives the gate relay: caller mode, relay time, notifications, opening the gate
// and comparing device positions.
class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    // ---- Ixmezo ----

    fun setAllowOnlyAuthorized() = updateAndSend(
        getCommands().allowOnlyAuthorized(pwd()),
        "MODUS_AUTORISIERT"
    ) {
        it.copy(
            callerMode = CallerMode.NUR_AUTORISIERTE,
            callerModeSource = ValueSource.APP, callerModeAt = System.currentTimeMillis()
        )
    }

    /**
     * The PendingReply records which reply kind this query expects.
     */
    fun queryCallerMode() = send(
        getCommands().queryCallerMode(pwd()), "MODUS_ABFRAGEN",
        PendingReply(CommandKind.QUERY_CALLER_MODE)
    )

    /**
     * Only the stored state changes; no SMS is sent to the relay.
     */
    fun updateCallerModeManually(mode: CallerMode) = updateStateOnly {
        it.copy(
            callerMode = mode, callerModeSource = ValueSource.APP,
            callerModeAt = System.currentTimeMillis()
        )
    }

    fun setRelayTime(seconds: Double) = updateAndSend(
        getCommands().setRelayTime(pwd(), seconds), "SCHALTZEIT_SETZEN"
    ) {
        it.copy(
            relayTimeSeconds = seconds, relayTimeSource = ValueSource.APP,
            relayTimeAt = System.currentTimeMillis()
        )
    }

    fun queryRelayTime() = send(
        getCommands().queryRelayTime(pwd()), "SCHALTZEIT_ABFRAGEN",
        PendingReply(CommandKind.QUERY_RELAY_TIME)
    )

    fun updateRelayTimeManually(seconds: Double) = updateStateOnly {
        it.copy(
            relayTimeSeconds = seconds, relayTimeSource = ValueSource.APP,
            relayTimeAt = System.currentTimeMillis()
        )
    }

    // ---- Benachrichtigung ----

    fun enableNotification() = setNotification(true)

    fun disableNotification() = setNotification(false)

    private fun setNotification(enabled: Boolean) {
        val commands = getCommands().notificationCommands(pwd(), enabled)
        val destination = relayNumber()
        // Mehrteilige Befehlsfolgen sind im Manuell-Modus nicht verfuegbar.
        if (SmsMode.manual && commands.size > 1) {
            _syncMessage.value = R.string.manual_not_available
            return
        }
        // The enabled flag is passed along so the sent sequence can be checked against the
        // intended state.
        viewModelScope.launch { commands.sendAndVerify(getApplication<Application>(), gate, destination, enabled) }
    }

    fun queryNotification() = send(
        getCommands().queryNotification(pwd()), "BENACHRICHTIGUNG_ABFRAGEN",
        PendingReply(CommandKind.QUERY_NOTIFICATION)
    )

    fun updateNotificationManually(enabled: Boolean) = updateStateOnly {
        it.copy(
            notificationEnabled = enabled, notificationSource = ValueSource.APP,
            notificationAt = System.currentTimeMillis()
        )
    }

    // ---- Relais ----

    fun relayOn() = send(getCommands().relayOn(pwd()), "RELAIS_AN")

    /**
     * No PendingReply is given, so no reply is expected for switching the relay.
     */
    fun relayOff() = send(getCommands().relayOff(pwd()), "RELAIS_AUS")

    // ---- Signalstaerke ----

    fun querySignalStrength() = send(
        getCommands().querySignalStrength(pwd()), "SIGNAL_ABFRAGEN",
        PendingReply(CommandKind.QUERY_SIGNAL)
    )

    private fun updateAndSend(
        command: String, label: String,
        localUpdate: (RelayStateEntity) -> RelayStateEntity
    ) {
        viewModelScope.launch {
            // The local record is written before the SMS goes out, so the stored value and its APP
            // source reflect what was requested, not a device reply. The state is read when the
            // coroutine runs, not when the method was called.
            val current = relayState.value
            db.relayStateDao().upsert(localUpdate(current))
            SmsGateway.sendCommand(getApplication<Application>(), gate, relayNumber(), command, label)
        }
    }

    private fun updateStateOnly(localUpdate: (RelayStateEntity) -> RelayStateEntity) {
        viewModelScope.launch {
            db.relayStateDao().upsert(localUpdate(relayState.value))
        }
    }

    // Das Ergebnis der letzten Toroeffnung.
    private val _openResult = MutableStateFlow<GateActions.Result?>(null)
    /**
     * Null means no opening has finished yet or the result was cleared.
     */
    val openResult: StateFlow<GateActions.Result?> = _openResult

    fun openGate(method: OpenMethod) {
        viewModelScope.launch {
            _openResult.value = GateActions.open(getApplication<Application>(), gate, method)
        }
    }

    fun clearOpenResult() {
        _openResult.value = null
    }

    /** Das Oeffnungsverfahren merken. */
    fun setOpenMethod(method: OpenMethod) {
        settingsStore.update { it.copy(openMethod = method) }
        // Die Widgets zeigen das Verfahren an.
        GateWidgetProvider.updateAll(getApplication<Application>())
    }

    // ---- Abgleich ----

    private val comparison = combine(
        db.authorizedNumberDao().getAll(), db.deviceSnapshotDao().getAll()
    ) { numbers, snapshots -> DeviceComparison.compare(numbers, snapshots) }
        .stateIn(viewModelScope, SharingStarted.Lazily, DeviceComparison.compare(emptyList(), emptyList()))

    /**
     * With SharingStarted.Lazily, .value stays the empty initial list until this flow has a
     * collector, so compareKnownPositions can pass no positions.
     */
    private val authorizedNumbers: StateFlow<List<AuthorizedNumber>> = db.authorizedNumberDao().getAll()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    fun getComparison(): StateFlow<DeviceComparison.Report> = comparison

    /**
     * The range is inclusive: compareRange(3, 5) checks positions 3, 4 and 5. If from is greater
     * than to, the list is empty.
     */
    fun compareRange(from: Int, to: Int) = syncPositions((from..to).toList(),
        compare = true
    )

    fun compareKnownPositions() = syncPositions(
        authorizedNumbers.value.map { it.position }, compare = true
    )

    fun clearComparison() {
        viewModelScope.launch { db.deviceSnapshotDao().clear() }
    }
}
