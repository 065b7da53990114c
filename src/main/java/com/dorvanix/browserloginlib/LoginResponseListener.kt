/*
 * Callbacks for a login outcome; the success values may be null.
 */
package com.dorvanix.browserloginlib

interface LoginResponseListener {
    fun onLoginSuccess(accessToken: String?, refreshToken: String?, user: String?)
    fun onLoginFailure()
}
