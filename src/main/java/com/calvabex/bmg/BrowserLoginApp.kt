package com.calvabex.bmg

import android.content.Context

import com.calvabex.presenter.BrowserLoginLibraryCallback
import com.calvabex.presenter.BrowserLoginListener
import com.calvabex.utils.AppConfig
import com.calvabex.utils.MFApp
import com.calvabex.utils.Utils
import com.dorvanix.browserloginlib.LoginActivityHandler
import com.dorvanix.browserloginlib.LoginResponseListener

open class BrowserLoginApp : MFApp(), LoginResponseListener, BrowserLoginLibraryCallback {

    lateinit var browserLoginListener: BrowserLoginListener // BrowserLoginLibrary: Callback

    override fun onCreate() {
        // Set before super.onCreate() so the callback is already in place while the base class
        // initializes.
        super.setBrowserLoginLibraryCallback(this) // BrowserLoginLibrary: Callback
        super.onCreate()
    }

    /* Start: BrowserLoginLibrary Callback */
    override fun onLoginSuccess(accessToken: String?, refreshToken : String?, user : String?) { // User is signed in
        val whizAuthorizationHandler = WhizAuthorizationHandler(this, browserLoginListener) // For handling whiz backend authorisation
        // Throws if the library reports a null user.
        whizAuthorizationHandler.doWhizBackendAuthorization(user!!, refreshToken)
        // Starts without waiting for the authorization above to finish.
        Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl()) // Downloading data for Android Auto
    }

    override fun onLoginFailure() { // User is Signed out
        // Throws if doBrowserLogin has not yet assigned the listener.
        browserLoginListener.onLoginFailure()
    }

    override fun doBrowserLogin(context: Context?, url: String?, color: Int, browserLoginListener: BrowserLoginListener?) { // User Sign in / Sign out
        // Must be set before the login activity starts, because its result arrives in
        // onLoginSuccess or onLoginFailure, which use it.
        this.browserLoginListener = browserLoginListener!! // This callback is needed to notify user login failure / success from WhizAuthorizationHandler.kt processing status

        LoginActivityHandler(context!!, url!!, color, this).startActivity() // Invoking Login library

    }
    /* End: BrowserLoginLibrary Callback */
}
