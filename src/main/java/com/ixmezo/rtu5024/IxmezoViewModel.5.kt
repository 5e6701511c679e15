package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.csv.CsvSyncStore
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.DeviceCommands
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import com.ixmezo.rtu5024.sms.phoneNumbersMatch
import com.ixmezo.rtu5024.sms.SmsGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.get(application)
    private val registry = GateRegistry(application)

    /** Kennung des Tores, zu dem dieses ViewModel gehoert. */
    val gate: String = DEFAULT_GATE
    private val credentialsStore = RelayCredentialsStore.get(application, gate)
    val credentials: StateFlow<RelayCredentials> = credentialsStore.credentials
    /** Meldung als String-Ressource; null heisst keine Meldung. */
    private val _syncMessage = MutableStateFlow<Int?>(null)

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
                // This is read under the lock so the change check compares against the last saved
                // values.
                val current = credentials.value
                // Zwei Tore duerfen nicht dieselbe Geraete-Nummer nutzen.
                // Die Nummern der anderen Tore kommen aus deren
                // RelayCredentialsStore.
                val duplicateGate = registry.gates.value.any { otherGate ->
                    if (otherGate.id == gate) return@any false
                    val otherNumber = RelayCredentialsStore
                        .get(context, otherGate.id)
                        .credentials.value.phoneNumber
                    // A gate with no stored number never counts as a duplicate. Matching uses
                    // phoneNumbersMatch rather than plain string equality.
                    otherNumber.isNotBlank() && phoneNumbersMatch(otherNumber, phoneNumber)
                }
                if (duplicateGate) {
                    _syncMessage.value = R.string.gate_number_in_use
                    // This returns without saving, so onSaved is not called. The error stays in
                    // _syncMessage.
                    return@withLock
                }
                // A model change counts as a device change even when the number stays the same.
                // Numbers are compared after normalizing, so a number saved in another format does
                // not count as a change.
                val numberChanged = current.model != model ||
                    normalizePhoneNumber(current.phoneNumber) != normalizePhoneNumber(phoneNumber)
                if (numberChanged) {
                    // Ein Geraetewechsel ist nur ohne gesendete Zeitzugaenge
                    // und ohne berechtigte Nummern erlaubt.
                    val hasPendingResults = db.temporaryAccessDao()
                        .getAll()
                        .any { it.status == "SENT" }
                    // The device change is refused while any temporary access is still SENT or any
                    // authorized number exists. In that case nothing is reset and nothing is
                    // saved.
                    if (hasPendingResults || db.authorizedNumberDao().getAll().isNotEmpty()) {
                        _syncMessage.value = R.string.device_change_blocked
                        return@withLock
                    }
                    // Zustand des alten Geraets verwerfen: Sync stoppen,
                    // CSV-Sync abschalten, Relaisstatus zuruecksetzen und
                    // offene Antworten verwerfen.
                    cancelSync()
                    CsvSyncStore.get(context, gate).disable()
                    db.relayStateDao().upsert(RelayStateEntity())
                    PendingReplyTracker.consume(gate)
                }
                // Saving happens only after the old device's state is cleared, and still inside
                // the lock.
                credentialsStore.save(phoneNumber, password, zoneId, model)
                // A successful save clears any earlier error message.
                _syncMessage.value = null
                onSaved()
            }
        }
    }

    /** Baut SMS-Befehle fuer die angelegte Modellklasse. */
    private fun commands() = DeviceCommands(credentials.value.model)

    /** Initialisiert das Tor per SMS an die hinterlegte Geraete-Nummer. */
    fun initializeDevice() = send(commands().initialize(pwd(), relayNumber()), "INITIALIZE")

    // Konvenienz-Delegates (lesen den jeweils aktuellen Zugangsdaten-Zustand).
    private fun pwd() = credentials.value.password
    private fun relayNumber() = credentials.value.phoneNumber

    /** Versendet einen SMS-Befehl an das Tor. */
    private fun send(
        command: String,
        tag: String,
        pendingReply: PendingReply? = null,
    ) {
        // Ziel einfrieren: die Nummer wird vor dem Start der Coroutine gelesen.
        val number = relayNumber()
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
    fun sendReset() = send(commands().reset(pwd()), "RESET")

    /** Sendet die Passwortaenderung; die Antwort wird als PASSWORD_CHANGE erwartet. */
    fun changePassword(newPassword: String) {
        // The command is built with the stored password. The new password travels only in the
        // PendingReply, because this call does not change the stored credentials.
        val command = commands().changePassword(pwd(), newPassword)
        send(
            command,
            "PWD_AENDERN",
            PendingReply(CommandKind.PASSWORD_CHANGE, newValue = newPassword),
        )
    }

}
