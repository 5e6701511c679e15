package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.SmsMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    val gate: String
    private val credentials: StateFlow<RelayCredentials>

    private val _syncProgress = MutableStateFlow<SyncProgress?>(null)
    private val _syncMessage = MutableStateFlow<Int?>(null)
    private var syncJob: Job? = null

    private fun syncPositions(positions: List<Int>, compareOnly: Boolean) {
        if (positions.isEmpty()) return
        // One out-of-range position rejects the whole list, so nothing is sent.
        if (positions.any { it !in 1..credentials.value.model.maxUsers }) return
        // Only one sync runs at a time; a second call while it is active is ignored without a
        // message.
        if (syncJob?.isActive == true) return

        // Im manuellen Modus ist nur eine einzelne Abfrage moeglich.
        if (SmsMode.manual && positions.size > 1) {
            _syncMessage.value = R.string.manual_not_available
            return
        }

        syncJob = viewModelScope.launch {
            // Clears the previous run's message when a new run starts.
            _syncMessage.value = null
            try {
                // Beim Abgleich vorherige Geraetedaten verwerfen.
                if (compareOnly) db.deviceSnapshotDao().clear()

                // Progress shows sent commands out of the total: for 3 positions it moves 0/3,
                // 1/3, 1/3, 2/3, 2/3, 3/3.
                positions.forEachIndexed { index, position ->
                    _syncProgress.value = SyncProgress(index, positions.size)
                    // Abbrechen, solange noch eine Antwort aussteht.
                    if (PendingReplyTracker.isWaiting(gate)) {
                        _syncMessage.value = R.string.sync_reply_pending
                        return@launch
                    }
                    val sent = SmsGateway.sendCommand(
                        getApplication(),
                        gate,
                        relayNumber(),
                        commands.queryNumber(pwd(), toPositionString(position)),
                        if (compareOnly) "TEL_ABGLEICH" else "TEL_ABFRAGEN",
                        PendingReply(
                            CommandKind.QUERY_NUMBER, position, compareOnly = compareOnly
                        )
                    )
                    if (!sent) {
                        _syncMessage.value = R.string.sms_not_sent_permission
                        return@launch
                    }
                    _syncProgress.value = SyncProgress(index + 1, positions.size)

                    // Auf die Antwort warten, spaetestens aber nach Timeout.
                    var waited = 0
                    // Polls once per second, at most 60 times, so each position waits about 60
                    // seconds for its reply before the run gives up.
                    while (PendingReplyTracker.isWaiting(gate) && waited < 60) {
                        delay(1000)
                        waited++
                    }
                    // Still waiting after the loop means a timeout; the remaining positions are
                    // skipped.
                    if (PendingReplyTracker.isWaiting(gate)) {
                        _syncMessage.value = R.string.sync_timeout
                        return@launch
                    }
                }
                _syncMessage.value = R.string.sync_complete
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope ends the run instead of
                // reporting it as a failed sync.
                throw e
            } catch (e: Exception) {
                _syncMessage.value = R.string.sync_failed
            } finally {
                // Runs on every exit, including the early returns, so the progress indicator never
                // stays visible after the run.
                _syncProgress.value = null
            }
        }
    }

    fun setAllowAllCallers() {
        viewModelScope.launch {
            // Serialisiert ueber den Mutex von AccessExpiry.
            AccessExpiry.mutex.withLock {
                // Gibt es Ablaufsetzungen, die nicht im Status SENT sind,
                // bleibt der Wechsel in den Modus ALLE gesperrt.
                if (db.temporaryAccessDao().getAll().any { it.status != "SENT" }) {
                    _syncMessage.value = R.string.expiry_mode_locked
                    return@launch
                }
                // With no stored state, the defaults of RelayStateEntity are used as the base.
                val state = db.relayStateDao().getState() ?: RelayStateEntity()
                db.relayStateDao().upsert(
                    state.copy(
                        callerMode = CallerMode.ALLE,
                        valueSource = ValueSource.APP,
                        timestamp = System.currentTimeMillis()
                    )
                )
                // The mode is stored before the SMS is sent.
                SmsGateway.sendCommand(
                    getApplication(), gate, relayNumber(),
                    commands.allowAllCallers(pwd()), "MODUS_ALLE"
                )
            }
        }
    }

}
