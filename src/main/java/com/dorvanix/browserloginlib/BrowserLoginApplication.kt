/*
 * Holds the single process-wide listener that the login activity reports results to.
 */
package com.dorvanix.browserloginlib

import androidx.multidex.MultiDexApplication

class BrowserLoginApplication : MultiDexApplication() {
    companion object {
        var loginResponseListener: LoginResponseListener? = null
    }
}
