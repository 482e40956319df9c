/*
 * Handles a scheduled job by passing its parameters to MainService, unless MainService reports
 * that a library is still loading. onStartJob returns whether the job goes on in the service, so
 * false ends it at once; onStopJob returning true asks the scheduler to retry a stopped job.
 */
package com.welvotia.vertosdk.android.watchdog

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.os.Bundle
import com.welvotia.vertosdk.android.MainService

@TargetApi(Build.VERSION_CODES.O)
class WatchdogService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        var isJobHandledInService = true

        if (MainService.isLoadingLibrary()) {
            isJobHandledInService = false

        } else {
            val serviceArgs = Bundle()
            serviceArgs.putParcelable("com.welvotia.job.params", params)
            isJobHandledInService = MainService.startServiceIfNecessary(this, serviceArgs)
        }

        return isJobHandledInService
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }
}
