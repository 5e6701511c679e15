/*
 * Runs CsvImportEngine.runAll on an IO coroutine each time the scheduler starts this job, keeping
 * the parameters and coroutine in a map keyed by job id. The map is touched only on the main
 * thread. Whichever of completion or stop still finds its own parameters stored removes the entry.
 */
package com.ixmezo.rtu5024.csv

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CsvSyncJobService : JobService() {
    private val jobs = mutableMapOf<Int, Pair<JobParameters, Job>>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Started lazily so the map entry below exists before the body runs; otherwise a very fast
        // runAll could reach the finally block, find no entry, and never call jobFinished.
        val job = CoroutineScope(Dispatchers.IO).launch(
            start = CoroutineStart.LAZY
        ) {
            try {
                CsvImportEngine.runAll(applicationContext)
            } finally {
                // Only finish the job if it has not been replaced or stopped in the meantime.
                withContext(NonCancellable + Dispatchers.Main) {
                    val current = jobs[params.jobId]
                    // A later start with the same id replaces the entry, so an older coroutine
                    // finishing must not finish the newer job.
                    if (current?.first === params) {
                        jobs.remove(params.jobId)
                        jobFinished(params, false)
                    }
                }
            }
        }
        jobs[params.jobId] = params to job
        job.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        val current = jobs[params.jobId]
        if (current?.first === params) jobs.remove(params.jobId)?.second?.cancel()
        return false
    }

    override fun onDestroy() {
        jobs.values.forEach { (_, job) -> job.cancel() }
        jobs.clear()
        super.onDestroy()
    }
}
