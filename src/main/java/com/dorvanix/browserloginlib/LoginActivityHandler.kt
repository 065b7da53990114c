/*
 * Opens LoginSupportActivity with the url and colorScheme extras after storing the listener in a
 * static field of BrowserLoginApplication, so each call replaces the listener set by an earlier
 * one.
 */
package com.dorvanix.browserloginlib

import android.app.Activity
import android.content.Context
import android.content.Intent

class LoginActivityHandler(
    private val context: Context,
    private val url: String,
    private val colorScheme: Int,
    private val loginResponseListener: LoginResponseListener
) {

    fun startActivity() {
        // LoginSupportActivity reports the login result through this listener
        BrowserLoginApplication.loginResponseListener = loginResponseListener

        val intent = Intent(context, LoginSupportActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("colorScheme", colorScheme)
        // Android throws when a non-Activity context starts an activity without
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
