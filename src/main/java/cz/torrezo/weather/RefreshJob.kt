/*
 * Refreshes the starred places in the background on a twelve-hour period. onStartJob launches the
 * refresh as a coroutine on graph.scope and keeps it in work, and onStopJob cancels that
 * coroutine. schedule registers the periodic job under ID, keeps it, or cancels it, depending on
 * mode.
 */
package cz.torrezo.weather

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Periodic background job that refreshes the starred places. */
class RefreshJob : JobService() {

    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val graph = this.graph
        work = graph.scope.launch {
            try {
                val done = graph.refreshStarred()
                Log.i(TAG, "refreshed $done starred places")
            } catch (e: Exception) {
                Log.w(TAG, "refresh ended early", e)
                throw e
            } finally {
                // This runs after success, failure or cancellation alike; false asks for no retry
                // of this run.
                jobFinished(params, false)
            }
        }
        // Returning true keeps the job active until jobFinished is called from the coroutine.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.i(TAG, "stopped by the system")
        work?.cancel()
        // Returning false asks for no retry of this run.
        return false
    }

    companion object {
        private const val TAG = "RefreshJob"
        const val ID = 1
        /**
         * This is 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        private const val PERIOD_MS = 12 * 60 * 60 * 1000L

        fun schedule(context: Context, mode: Background) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (mode == Background.OFF) {
                scheduler.cancel(ID)
                return
            }
            val network = if (mode == Background.WIFI) JobInfo.NETWORK_TYPE_UNMETERED
                          else JobInfo.NETWORK_TYPE_ANY
            // leave an already scheduled job with the same settings untouched
            val scheduled = scheduler.getPendingJob(ID)
            // A pending periodic job with the same network type is not replaced.
            if (scheduled != null && scheduled.networkType == network && scheduled.isPeriodic) return
            // runCatching discards any exception from schedule, so this method returns normally
            // even when registration fails.
            runCatching {
                scheduler.schedule(
                    JobInfo.Builder(ID, ComponentName(context, RefreshJob::class.java))
                        .setPeriodic(PERIOD_MS)
                        .setRequiredNetworkType(network)
                        .setRequiresBatteryNotLow(true)
                        .setPersisted(true)
                        .build()
                )
            }
        }
    }
}
