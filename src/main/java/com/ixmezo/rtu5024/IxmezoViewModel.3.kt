package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import com.ixmezo.rtu5024.sms.ReplyProcessor
import com.ixmezo.rtu5024.sms.SmsGateway
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application, val gate: String) : AndroidViewModel(application) {

    private val db = AppDatabase.get(getApplication())

    /** Aktuell wartende manuelle SMS-Antwort. */
    val pendingReply: StateFlow<PendingReply?> = PendingReplyTracker.flow(gate)

    /**
     * Holds a string resource id. Null means no message.
     */
    private val _syncMessage = MutableStateFlow<Int?>(null)
    fun removeExpiry(position: Int) {
        viewModelScope.launch {
            // Shares the lock with retryExpiry, so a retry cannot change the entry between the
            // SENDING check and the cancel.
            AccessExpiry.mutex.withLock {
                val entry = db.temporaryAccessDao().get(position)
                // Entries that are still being sent are not cancelled.
                if (entry?.status == "SENDING") return@withLock
                AccessExpiry.cancel(getApplication(), gate, position)
            }
        }
    }

    fun retryExpiry(position: Int) {
        viewModelScope.launch {
            // The check, new token and upsert run under one lock, so a second concurrent retry
            // sees SCHEDULED and re-arms nothing.
            val scheduled = AccessExpiry.mutex.withLock {
                val entry = db.temporaryAccessDao().get(position)
                // Only a failed expiry whose deadline has already passed is
                // re-armed with a fresh token.
                if (entry == null ||
                    entry.status != "FAILED" ||
                    entry.expiresAt > System.currentTimeMillis()
                ) return@withLock null
                val armed = entry.copy(
                    token = UUID.randomUUID().toString(),
                    status = "SCHEDULED",
                    lastError = null
                )
                // Stored before dispatch, so the saved entry already holds the token that dispatch
                // receives.
                db.temporaryAccessDao().upsert(armed)
                armed
            }
            // Dispatch runs after the lock is released. Null means the entry was not re-armed.
            if (scheduled != null) {
                AccessExpiry.dispatch(
                    getApplication(), gate, scheduled.position, scheduled.token
                )
            }
        }
    }

    /** Passes a manually entered SMS reply (trimmed, if not empty) to the
     *  reply processor. */
    fun submitManualReply(text: String) {
        val trimmed = text.trim()
        // Blank input launches nothing.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            ReplyProcessor.process(getApplication(), gate, trimmed)
        }
    }

    /** Verwirft die wartende manuelle Antwort für dieses Tor. */
    fun discardManualReply() {
        PendingReplyTracker.discard(gate)
    }

    /** Sendet die Lösch-SMS erneut, solange der Zugang im Status REMINDED ist. */
    fun reopenExpirySms(position: Int) {
        viewModelScope.launch {
            val entry = db.temporaryAccessDao().get(position) ?: return@launch
            if (entry.status != "REMINDED") return@launch

            val slot = toPositionString(position)

            val cmd = commands.deleteNumber(pwd(), slot)
            val sent = SmsGateway.sendCommand(
                context = getApplication(),
                simToken = gate,
                destination = entry.relayNumber,
                text = cmd,
                eventType = "TEMP_ACCESS_EXPIRED"
            )
            // On failure only the message is set. The entry stays REMINDED, so the SMS can be sent
            // again.
            if (!sent) {
                _syncMessage.value = R.string.manual_no_sms_app
            }
        }
    }
}
