package com.ixmezo.rtu5024.health

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the scheduled health check ([HealthCheck.run]): probe SMS and alerts for all gates.
 */
class HealthCheckJobService : JobService() {

    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        job = CoroutineScope(Dispatchers.IO).launch {
            // A failed run asks the system to retry it.
            val retry = try {
                HealthCheck.run(applicationContext)
                false
            } catch (_: Exception) {
                true
            }
            jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        return true
    }
}
