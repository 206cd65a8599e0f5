/*
 * start runs one sync at once and then schedules a periodic job under a fixed id. Each run of the
 * job calls the same sync.
 */
package prilatia.net.optixapp.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Checks the signed-in member's status with the server (MemberStatusCheckService) at once and then
 * every 15 minutes.
 */
class MemberStatusService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        MemberStatusCheckService.sync(this)
        // Returning false tells the scheduler the job is finished once this method returns.
        // Whatever sync started goes on without holding the job.
        return false
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled early; the periodic
     * schedule still applies.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        /**
         * JobScheduler replaces a pending job that has the same id, so calling start again does
         * not stack periodic jobs.
         */
        private const val JOB_ID = 3113

        @JvmStatic
        fun start(context: Context) {
            MemberStatusCheckService.sync(context)
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, MemberStatusService::class.java))
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }
    }
}
