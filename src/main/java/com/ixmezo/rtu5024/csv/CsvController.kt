/*
 * Backs a per-gate CSV access-list feature: it downloads and parses a CSV into a preview, exposes
 * loading, error and import-history state as flows, and switches scheduled syncing on or off. A
 * successful preview has to come first, because enable checks its arguments against the held
 * preview before it stores the config and schedules sync jobs. Enable and disable hold the mutex
 * shared with AccessExpiry, so they run one at a time with any other holder.
 */
package com.ixmezo.rtu5024.csv

import android.content.Context
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.CsvImportEntry
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.withLock

class CsvController(private val context: Context, private val gate: String, private val scope: CoroutineScope) {
    private val store = CsvSyncStore.get(context, gate)
    val config = store.config
    /**
     * Starts as an empty list and keeps collecting for five seconds after the last subscriber
     * leaves, so a short gap in observers doesn't restart the query.
     */
    val history: StateFlow<List<CsvImportEntry>> = AppDatabase.getInstance(context, gate).csvImportDao().observeRecent().stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val previewState = MutableStateFlow<CsvPreview?>(null)
    val preview: StateFlow<CsvPreview?> = previewState
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState
    private val errorState = MutableStateFlow<Int?>(null)
    val error: StateFlow<Int?> = errorState
    private var fetch: Job? = null
    // Only the most recent preview request may clear the loading flag.
    private var fetchGeneration = 0

    fun preview(url: String, zone: String) {
        // The counter is raised before the old job is cancelled. That job's finally block then
        // sees a newer generation and leaves the loading flag alone. For example, request 1 gets 1
        // and request 2 gets 2, so job 1 skips the reset.
        val generation = ++fetchGeneration; fetch?.cancel()
        // Cancellation is rethrown so a replaced job posts no error. Any download or parse failure
        // becomes csv_invalid.
        fetch = scope.launch { loadingState.value = true; errorState.value = null; previewState.value = null; try { val data = withContext(Dispatchers.IO) { CsvAccessParser.parse(CsvDownloader.fetch(url.trim()), ZoneId.of(zone), RelayCredentialsStore.get(context, gate).credentials.value.model.maxUsers) }; previewState.value = CsvPreview(url.trim(), zone, data) } catch (e: CancellationException) { throw e } catch (_: Exception) { errorState.value = R.string.csv_invalid } finally { if (generation == fetchGeneration) loadingState.value = false } }
    }

    fun enable(url: String, first: Int, last: Int, zone: String, relay: String) {
        scope.launch {
            errorState.value = null
            try {
                AccessExpiry.mutex.withLock {
                    val max = RelayCredentialsStore.get(context, gate).credentials.value.model.maxUsers
                    val checked = requireNotNull(previewState.value)
                    // The preview must match the trimmed URL and the zone. Each row that has a
                    // position must fit within first..last, which lies inside 1..maxUsers. For
                    // example, with max 100, first 10 and last 20, a row at 25 fails.
                    require(checked.url == url.trim() && checked.zoneId == zone && first in 1..max && first <= last && last <= max && checked.rows.all { it.position == null || it.position in first..last })
                    val credentials = RelayCredentialsStore.get(context, gate).credentials.value
                    require(credentials.isConfigured() && credentials.phoneNumber.normalizePhoneNumber() == relay.normalizePhoneNumber())
                    require(SmsGateway.hasSendPermission(context) && AccessExpiry.canSchedule(context))
                    require(AppDatabase.getInstance(context, gate).relayStateDao().getState()?.callerMode == CallerMode.NUR_AUTORISIERTE)
                    store.enable(url.trim(), first, last, zone, relay)
                    // If scheduling or the first sync throws, the config is disabled and the jobs
                    // are rescheduled. The error then reaches the outer catch as csv_blocked.
                    try { CsvSyncJobs.ensureScheduled(context); CsvSyncJobs.syncNow(context) } catch (error: Exception) { store.disable(); CsvSyncJobs.ensureScheduled(context); throw error }
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { errorState.value = R.string.csv_blocked }
        }
    }

    fun disable() {
        scope.launch { AccessExpiry.mutex.withLock { store.disable(); CsvSyncJobs.ensureScheduled(context) } }
    }

    fun syncNow() {
        // Runs on the caller's thread, and a failure only sets csv_error.
        try { CsvSyncJobs.syncNow(context) } catch (_: Exception) { errorState.value = R.string.csv_error }
    }
}
