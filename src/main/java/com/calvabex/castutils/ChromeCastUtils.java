/*
 * Wraps the Cast framework behind static helpers that add or remove cast-state and session
 * listeners on the shared CastContext. Each listener helper first checks that casting is enabled
 * for the app and that Play Services is present. Every helper catches any exception, prints its
 * stack trace and carries on, so a failure leaves the caller without a button or a listener rather
 * than crashing. Add and remove calls come in pairs and should be given the same listener object.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.PlayServices;

/**
 * This class provides the external interface for Chromecast.
 * It handles most of the work with Chromecast using the GMS library.
 */
public class ChromeCastUtils {

    // Initialize Chromecast button and handling.
    public static MediaRouteButton setUpChromecastButton(Activity parentActivity, boolean player) {
        // Finds the button in the activity's layout, tints it with the app color, then lets
        // CastButtonFactory attach the route selector. Any exception along the way makes the
        // method return null, so callers must check the result.
        MediaRouteButton mediaRouteButton = null;
        try {
            mediaRouteButton = parentActivity.findViewById(R.id.media_route_button);
            UIUtils.setAppColor(parentActivity, mediaRouteButton, player);
            CastButtonFactory.setUpMediaRouteButton(parentActivity, mediaRouteButton);
            return mediaRouteButton;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both the useChromeCast resource flag and Play Services availability must hold; the flag is
     * read first, so Play Services is not queried when the flag is off.
     */
    public static boolean isChromeCastConfigured(final Context context) {
        return context.getResources().getBoolean(R.bool.useChromeCast)
                && PlayServices.available(context);
    }

    // Register for changes to Chromecast state
    public static void setCastStateListener(final Context context,
                                            CastStateListener castStateListener) {
        try {
            // When casting is off, the shared CastContext is never touched, and the listener is
            // silently not registered.
            if (ChromeCastUtils.isChromeCastConfigured(context)) {
                CastContext castContext = CastContext.getSharedInstance(context);
                castContext.addCastStateListener(castStateListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remove registration for changes to Chromecast state
    public static void removeCastStateListener(final Context context,
                                               CastStateListener castStateListener) {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(context)) {
                CastContext castContext = CastContext.getSharedInstance(context);
                // Removal uses the same guard as registration, so a listener added while casting
                // was enabled stays registered if the check later fails.
                castContext.removeCastStateListener(castStateListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Register for changes to Chromecast session state.
    public static void setSessionManagerListener(final Context context,
                                                 SessionManagerListener sessionManagerListener) {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(context)) {
                CastContext castContext = CastContext.getSharedInstance(context);
                // Session listeners are registered on the SessionManager, not on the CastContext
                // itself, unlike cast-state listeners.
                SessionManager sessionManager = castContext.getSessionManager();
                sessionManager.addSessionManagerListener(sessionManagerListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remove registration for changes to Chromecast session state
    public static void removeSessionManagerListener(final Context context,
                                                    SessionManagerListener sessionManagerListener) {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(context)) {
                // Any exception from the framework here is printed and swallowed, so the caller
                // cannot tell whether removal happened.
                CastContext castContext = CastContext.getSharedInstance(context);
                SessionManager sessionManager = castContext.getSessionManager();
                sessionManager.removeSessionManagerListener(sessionManagerListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
