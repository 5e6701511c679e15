package com.ixmezo.rtu5024.backup

import android.app.job.JobParameters
import android.app.job.JobService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Führt ein vom JobScheduler geplantes Cloud-Backup aus.
 * Schlägt das Backup fehl, wird der Lauf zur Wiederholung gemeldet.
 */
class CloudBackupJobService : JobService() {

    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Darf fehlschlagen, aber der Lauf muss enden — Android rechnet mit dem
        // Abschluss, auch wenn das Backup nichts hergibt.
        job = CoroutineScope(Dispatchers.IO).launch {
            // Any exception from the backup asks the system to reschedule this run.
            val retry = try {
                CloudBackup.backupNow(applicationContext, overwrite = false)
                false
            } catch (_: Exception) {
                true
            }
            jobFinished(params, retry)
        }
        // Returning true keeps the job open until jobFinished is called from the coroutine.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // Returning true asks the system to reschedule the interrupted run.
        return true
    }
}
