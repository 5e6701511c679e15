/*
 * Keeps CsvSyncJobService scheduled only while at least one gate has CSV sync enabled. It uses a
 * persisted periodic job every 15 minutes, which is JobScheduler's minimum interval, plus an
 * on-demand one-shot job under a separate id. When no gate is enabled, ensureScheduled cancels
 * both ids.
 */
package com.ixmezo.rtu5024.csv

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.ixmezo.rtu5024.data.GateRegistry

object CsvSyncJobs {
    private const val PERIODIC = 502_401
    private const val ONCE = 502_402

    private fun anyEnabled(context: Context) =
        GateRegistry.get(context).gates.value.any { CsvSyncStore.get(context, it.id).config.value.enabled }

    fun ensureScheduled(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (!anyEnabled(context)) {
            scheduler.cancel(PERIODIC)
            scheduler.cancel(ONCE)
            return
        }
        // An already pending periodic job is left alone, so repeated calls do not reset its
        // schedule.
        if (scheduler.getPendingJob(PERIODIC) != null) return
        val job = JobInfo.Builder(
            PERIODIC,
            ComponentName(context, CsvSyncJobService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build()
        // check throws IllegalStateException when the scheduler rejects the job.
        check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
    }

    fun syncNow(context: Context) {
        if (!anyEnabled(context)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Scheduling under the fixed ONCE id replaces any pending one-shot, so rapid calls queue
        // at most one extra run.
        val job = JobInfo.Builder(
            ONCE,
            ComponentName(context, CsvSyncJobService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0)
            .build()
        check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
    }
}
