/*
 * Runs the browser login. onCreate opens the Custom Tab from the url and colorScheme extras.
 * onNewIntent receives the redirect and reports its query tokens as a success. Back, or resuming
 * after the tab was opened, reports a failure. Results go through BrowserLoginApplication's static
 * listener, and the activity finishes after either report.
 */
package com.dorvanix.browserloginlib

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class LoginSupportActivity : AppCompatActivity() {
    lateinit var browserLoginHandler: BrowserLoginHandler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserLoginHandler  = BrowserLoginHandler(this)
        // Throws if the url extra is missing, because of the !! below.
        val url = intent.getStringExtra("url")
        val colorScheme = intent.getIntExtra("colorScheme", 0)
        // Without the browser no tab opens: the login is reported as failed, as on back.
        if (!browserLoginHandler.openInChromeCustomTabWithCallback(url!!, colorScheme)) {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Once the tab has launched, a later return to this activity ends the login through
        // onBackPressed as a failure.
        if (browserLoginHandler.isTabOpened) {
            onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("Test", "Received login response.")
        val data = intent?.data
        // A missing parameter or missing data gives null, and it is still passed to
        // onLoginSuccess.
        val accessToken = data?.getQueryParameter("access_token")
        val refreshToken = data?.getQueryParameter("refresh_token")
        val user = data?.getQueryParameter("user")
        BrowserLoginApplication.loginResponseListener?.onLoginSuccess(accessToken, refreshToken, user)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Reports the failure after the back handling and then finishes explicitly.
        BrowserLoginApplication.loginResponseListener?.onLoginFailure()
        finish()
    }
}
