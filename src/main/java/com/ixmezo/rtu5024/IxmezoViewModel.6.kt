package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {
    private val _syncMessage = MutableStateFlow<Int?>(null)

    val gate: String

    private val db: AppDatabase

    private val credentials: StateFlow<RelayCredentials>

    private val authorizedNumbers: StateFlow<List<AuthorizedNumber>>

    fun authorizeNumber(name: String, phoneNumber: String, position: Int) {
        // Out-of-range positions are dropped silently before any coroutine starts, for example
        // position 0 or maxUsers + 1.
        if (position !in 1..credentials.value.model.maxUsers) return
        viewModelScope.launch {
            // Serialisiert mit der Ablaufverwaltung der Zeitzugänge.
            AccessExpiry.mutex.withLock {
                val schedule = db.temporaryAccessDao().get(position)
                if (schedule?.status == "SENDING") {
                    // Für diesen Platz wird gerade ein Zeitzugang gesendet.
                    _syncMessage.value = R.string.expiry_sending
                    return@withLock
                }
                // Numbers are compared after normalizing, so different spellings of the same
                // number do not block the change.
                if (schedule != null && normalizePhoneNumber(schedule.phoneNumber) != normalizePhoneNumber(phoneNumber)) {
                    // Ein hinterlegter Zeitzugang unter einer anderen Nummer blockiert die Änderung.
                    _syncMessage.value = R.string.expiry_change_phone_first
                    return@withLock
                }
                // The row is stored as an app-made entry before the SMS is sent, and the send
                // result is not checked here.
                db.authorizedNumberDao().upsert(AuthorizedNumber(position, name, phoneNumber, source = ValueSource.APP, lastModifiedAt = System.currentTimeMillis()))
                SmsGateway.sendCommand(
                    getApplication(),
                    gate,
                    relayNumber(),
                    commands.authorizeNumber(pwd(), phoneNumber, position.toPositionString()),
                    "TEL_AUTORISIEREN"
                )
            }
        }
    }

    fun queryNumber(position: Int) {
        // The pending reply ties the relay's answer to this position.
        send(commands.queryNumber(pwd(), position.toPositionString()), "TEL_ABFRAGEN",
             PendingReply(CommandKind.QUERY_NUMBER, position))
    }

    fun deleteNumber(position: Int) {
        viewModelScope.launch {
            // Serialisiert mit der Ablaufverwaltung der Zeitzugänge.
            AccessExpiry.mutex.withLock {
                val ok = SmsGateway.sendCommand(
                    getApplication(),
                    gate,
                    relayNumber(),
                    commands.deleteNumber(pwd(), position.toPositionString()),
                    "TEL_LOESCHEN"
                )
                // The local row is removed only after the SMS was handed off, so a failed send
                // leaves the stored number in place and shows a message instead.
                if (ok) db.authorizedNumberDao().deleteByPosition(position)
                else _syncMessage.value = R.string.sms_not_sent_permission
            }
        }
    }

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
                // This changes only the local database and sends no SMS to the relay.
                db.authorizedNumberDao().upsert(AuthorizedNumber(position, name, phoneNumber, source = ValueSource.APP, lastModifiedAt = System.currentTimeMillis()))
            }
        }
    }

    fun syncKnownPositions() {
        // Only positions already stored locally are queried.
        syncPositions(authorizedNumbers.value.map { it.position })
    }

    fun syncRange(from: Int, to: Int) {
        // The range is inclusive, and from greater than to gives an empty list.
        syncPositions((from..to).toList())
    }

}
