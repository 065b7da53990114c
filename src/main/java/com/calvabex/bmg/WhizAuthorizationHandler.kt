/*
 * Exchanges a stored refresh token for new credentials from the authorization server, saves them
 * and schedules a background job that repeats the exchange. doWhizBackendAuthorization posts the
 * token asynchronously, and a network failure, a non-success status or a thrown exception each
 * feed the default_response resource string into parseJson instead of a server reply. parseJson
 * saves tokens and products on success and notifies the optional listener, and each of its paths
 * calls startRefreshTokenJob. RefreshTokenUpdaterService runs that job and calls back into this
 * class.
 */
package com.calvabex.bmg

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import com.calvabex.database.ProductsTable
import com.calvabex.presenter.BrowserLoginListener
import com.calvabex.utils.AppConfig
import com.calvabex.utils.UserPrefs

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class WhizAuthorizationHandler(private val context : Context, loginListener: BrowserLoginListener?) {

    /**
     * Used for both cancel and schedule, so repeated scheduling replaces the pending job instead
     * of adding more.
     */
    companion object {

        // Job ID
        const val jobID : Int = 700
    }

    private val browserLoginListener: BrowserLoginListener? = loginListener

    // Retry interval for refresh token
    private val retryInterval = 600000L // 600000 Milliseconds = 10 Minutes

    fun doWhizBackendAuthorization(userName: String, refreshToken: String?) {
        // A null refreshToken throws on the !! below and ends in the catch, which parses the
        // default response.
        try {
            val okHttpClient = OkHttpClient()
            val formBody: RequestBody = FormBody.Builder()
                .add("refresh_token", refreshToken!!)
                .build()

            val request = Request.Builder()
                .url(AppConfig.getAuthorizationUrl())
                .post(formBody)
                .build()

            // OkHttp runs these callbacks on its own background thread, so the listener is called
            // off the main thread.
            okHttpClient.newCall(request).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    parseJson(context.resources.getString(R.string.default_response), userName)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!response.isSuccessful) {
                            parseJson(context.resources.getString(R.string.default_response), userName)
                        } else {
                            // If the body is null, parseJson is not called, so no listener is
                            // notified and no job is scheduled.
                            response.body?.let {
                                parseJson(it.string(), userName)
                            }
                        }
                    }
                }

            })
        } catch (e: Exception) {
            parseJson(context.resources.getString(R.string.default_response), userName)
        }
    }

    private fun parseJson(jsonText: String, userName: String): Boolean {
        try {
            val response = JSONObject(jsonText)
            // Only an exact 1 counts as success; a missing key gives 0.
            val isResultSuccess = response.optInt("result") == 1
            val accessToken = response.optString("access_token")
            val accessTokenExpiry = response.optString("access_token_expires")
            val refreshToken = response.optString("refresh_token")
            // Read before the success check, so a reply without a non-empty "response" array goes
            // to the catch even when result is 1.
            val respnseJsonArray = response.getJSONArray("response")
            val obj: JSONObject = respnseJsonArray.getJSONObject(0)
            if (isResultSuccess) {
                val expireDate = obj.getLong("expire_date")
                val productCode = obj.getString("product_code")

                /* Saving user details to Shared preference */
                UserPrefs.setAccessToken(accessToken)
                // The expiry text is parsed as a Long further down and, minus ten minutes, becomes
                // the job delay: 3600000 gives 3000000 ms. A non-numeric value throws after these
                // prefs are written, sending control to the catch.
                UserPrefs.setAccessTokenExpiry(accessTokenExpiry)
                UserPrefs.setRefreshToken(refreshToken)
                UserPrefs.setAuthorisation(true)
                UserPrefs.setExpiryDate("" + expireDate)
                UserPrefs.setProductCode(productCode)
                UserPrefs.setUser(userName)
                /* End: Saving user details to Shared preference */

                // Refresh token update job scheduling
                startRefreshTokenJob(java.lang.Long.parseLong(accessTokenExpiry) - retryInterval)

                ProductsTable().addProducts(respnseJsonArray)

                // Called only after prefs, the job and products are saved.
                browserLoginListener?.onLoginSuccess()

                return true
            } else {
                // Failure still schedules a retry in ten minutes, so refreshing continues without
                // a listener.
                browserLoginListener?.onLoginFailure()
                // Refresh token update job scheduling
                startRefreshTokenJob(retryInterval) // Hits refresh token after the interval time
                return false
            }
        } catch (e: Exception) {
            browserLoginListener?.onLoginFailure()
            // Refresh token update job scheduling
            startRefreshTokenJob(retryInterval) // Hits refresh token after the interval time
            return false
        }

    }

    private fun startRefreshTokenJob(interval: Long) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(context, RefreshTokenUpdaterService::class.java)
        val builder = JobInfo.Builder(jobID, componentName) // For every interval, the new job will be overridden if previous job exists

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        builder.setPersisted(true) // Job is saved across device boots (true for saved)

        // Only a minimum delay, with no repeat; each run schedules the next one through parseJson.
        builder.setMinimumLatency(interval)

        scheduler.cancel(jobID) // If job for same id already exists, it will be cancelled

        scheduler.schedule(builder.build())
    }

}
