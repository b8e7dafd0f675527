/*
 * Runs an update check on a single background thread when the system starts the job, then reports
 * completion from the main looper. The generation counter is bumped on every start, stop and
 * destroy, so only the latest run that was not stopped calls jobFinished.
 */
package com.renvavan.localchat.updates

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Background wrapper around AppUpdateManager. */
class UpdateCheckJob : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    private var task: Future<*>? = null

    @Volatile
    private var generation = 0

    override fun onStartJob(params: JobParameters): Boolean {
        val jobGeneration = ++generation
        task = executor.submit {
            AppUpdateManager.get(this).check()
            Handler(Looper.getMainLooper()).post {
                if (generation == jobGeneration) jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        ++generation
        task?.cancel(true)
        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        ++generation
        executor.shutdownNow()
        super.onDestroy()
    }
}
