package de.brivoto.clippanel

import android.app.job.JobParameters
import android.app.job.JobService

/** JobScheduler entry point for automatic backups. */
class BackupJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Telegram.autoIfDue(this) { jobFinished(params, false) }
        // Work continues after return; jobFinished is called from the autoIfDue callback.
        return true // async
    }
    override fun onStopJob(params: JobParameters): Boolean = true // reschedule
}
