/*
 * Opens a login page in a Chrome Custom Tab by binding to the browser's Custom Tabs service. The
 * bind call returns at once, and the tab is launched later from onCustomTabsServiceConnected,
 * which creates a session, hands it to openTab and then unbinds. openTab styles the tab and
 * appends a callback_url query parameter built from string resources. It sets isTabOpened just
 * before launching, which a caller can read to learn that the tab really started. TabsCallbacks
 * only logs the browser's events.
 */
package com.dorvanix.browserloginlib

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

class BrowserLoginHandler(val mContext: Context) {
    /**
     * Assigned only when the service connects, so it stays null until then.
     */
    var mCustomTabsClient: CustomTabsClient? = null
    /**
     * Binding targets only this package, so no other browser is used.
     */
    private val customTabPackageName = "com.android.chrome"
    /**
     * Becomes true just before launchUrl and is never reset here, so it means a tab was launched
     * at least once by this instance.
     */
    var isTabOpened = false
        private set

    /** Returns false when the browser can't be reached, so no tab will open. */
    fun openInChromeCustomTabWithCallback(pageUrl: String, colorScheme: Int): Boolean {
        // Returns bindCustomTabsService's own result, which only tells whether binding started;
        // the tab itself opens later in the connection callback.
        return try {
            CustomTabsClient.bindCustomTabsService(mContext, customTabPackageName, object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                    mCustomTabsClient = client
                    // Asks the browser to prepare before the launch; 0L passes no flags.
                    mCustomTabsClient!!.warmup(0L)
                    val session = mCustomTabsClient!!.newSession(TabsCallbacks())
                    // newSession can return null; then no tab opens and isTabOpened stays false.
                    if (session != null) {
                        openTab(mContext, session, pageUrl, colorScheme)
                    }
                    // Unbinds as soon as the intent is launched, because the session is only
                    // needed to build it; this runs whether or not a session was created.
                    mContext.unbindService(this)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    Log.d("Test", name.toString())
                }
            })
        } catch (e: Exception) {
            // Any exception thrown while binding is turned into false, so the caller treats it
            // like an unreachable browser.
            e.printStackTrace()
            false
        }
    }

    private fun openTab(context: Context, session: CustomTabsSession, pageUrl: String, colorScheme: Int) {
        var color = colorScheme
        // 0 is what LoginSupportActivity passes when no colorScheme extra is given, so a missing
        // colour means black.
        if (color == 0) {
            color = Color.BLACK
        }
        // The same toolbar params serve both the dark and the light scheme, so the toolbar colour
        // does not change with the system theme; the default params carry only the navigation bar
        // colour.
        val toolbarParams = CustomTabColorSchemeParams.Builder().setToolbarColor(color).build()
        val defaultParams = CustomTabColorSchemeParams.Builder().setNavigationBarColor(color).build()
        val builder = CustomTabsIntent.Builder().setSession(session)
            .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .setUrlBarHidingEnabled(true)
            .setCloseButtonIcon(BitmapFactory.decodeResource(context.resources, R.drawable.baseline_arrow_back_white))
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM).setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, toolbarParams)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, toolbarParams).setDefaultColorSchemeParams(defaultParams)
            .setShowTitle(true)

        val customTabsIntent = builder.build()
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Set before launchUrl so the flag is already true when the calling activity resumes.
        isTabOpened = true
        customTabsIntent.launchUrl(context, Uri.parse(pageUrl).buildUpon().appendQueryParameter("callback_url", context.resources.getString(R.string.scheme) + "://" + context.resources.getString(R.string.host)).build())
    }

    /**
     * Only logs each event and defers to the base class; the login result is not read here but
     * arrives as a redirect to the callback URL.
     */
    private class TabsCallbacks : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            Log.d("Test", "Custom Tab onNavigationEvent: $navigationEvent")
            super.onNavigationEvent(navigationEvent, extras)
        }

        override fun extraCallback(callbackName: String, args: Bundle?) {
            Log.d("Test", "Custom Tab extraCallback: $callbackName")
            super.extraCallback(callbackName, args)
        }

        override fun extraCallbackWithResult(callbackName: String, args: Bundle?): Bundle? {
            Log.d("Test", "Custom Tab extraCallbackWithResult: $callbackName")
            return super.extraCallbackWithResult(callbackName, args)
        }

        override fun onMessageChannelReady(extras: Bundle?) {
            Log.d("Test", "Custom Tab onMessageChannelReady: ")
            super.onMessageChannelReady(extras)
        }

        override fun onPostMessage(message: String, extras: Bundle?) {
            Log.d("Test", "Custom Tab onPostMessage: $message")
            super.onPostMessage(message, extras)
        }

        override fun onRelationshipValidationResult(relation: Int, requestedOrigin: Uri, result: Boolean, extras: Bundle?) {
            Log.d("Test", "Custom Tab onRelationshipValidationResult: $relation")
            super.onRelationshipValidationResult(relation, requestedOrigin, result, extras)
        }
    }

}
