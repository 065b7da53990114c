package com.calvabex.bmg

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import com.calvabex.utils.UserPrefs

class RefreshTokenUpdaterService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {

        Log.d("Test", "JobService: onStartJob")

        // When not authorized, no new job is scheduled, so the refresh chain ends here.
        if (UserPrefs.getAuthorisation()) { // Is user authenticated

            val whizAuthorizationHandler = WhizAuthorizationHandler(applicationContext, null) // For handling whiz backend authorisation
            whizAuthorizationHandler.doWhizBackendAuthorization(UserPrefs.getUser(), UserPrefs.getRefreshToken()) // Refresh token update request to whiz backend server

        } else {

            jobFinished(params, false) // Should stop the job
        }

        // The request runs asynchronously. Its handler schedules the next job itself, with no
        // listener to notify.
        return false // Should not reschedule the job
    }

    override fun onStopJob(params: JobParameters?): Boolean {

        Log.d("Test", "JobService: onStopJob")

        return false // Should not reschedule the job
    }

}
