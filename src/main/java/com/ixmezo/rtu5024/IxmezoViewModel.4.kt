package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.expiry.AccessExpiry
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    internal val db = AppDatabase.get(application)

    private var syncJob: Job? = null

    /**
     * Eagerly collects from construction, so the log is current before any screen subscribes; it
     * is empty until the first query emits.
     */
    val smsLog: StateFlow<List<SmsLogEntry>> =
        db.smsLogDao().observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _syncProgress = MutableStateFlow<SyncProgress?>(null)
    val syncProgress: StateFlow<SyncProgress?> = _syncProgress
    private val _syncMessage = MutableStateFlow<Int?>(null)
    val syncMessage: StateFlow<Int?> = _syncMessage

    fun markExpirySent(position: Int) {
        viewModelScope.launch {
            // Read and transition share one lock, so other AccessExpiry.mutex holders cannot
            // change the entry in between; a missing entry is skipped.
            AccessExpiry.mutex.withLock {
                db.temporaryAccessDao().get(position)?.let {
                    db.temporaryAccessDao().transition(position, it.token, from = "REMINDED", to = "SENT")
                }
            }
        }
    }

    fun cancelSync() {
        // Progress clears and the stopped message shows even when no sync job exists.
        syncJob?.cancel()
        _syncProgress.value = null
        _syncMessage.value = R.string.sync_stopped
    }

    fun deleteNumberLocally(position: Int) {
        viewModelScope.launch {
            // Holds the expiry lock so deletion never interleaves with expiry updates.
            AccessExpiry.mutex.withLock {
                db.authorizedNumberDao().deleteByPosition(position)
            }
        }
    }

}
