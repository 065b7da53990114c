package com.calvabex.presenter;

import android.app.Activity;

/**
 * Auth0 sign-in, supplied by an app that uses it through MFApp.setAuth0LibraryConnector; MFApp
 * forwards its Auth0 calls here and does nothing without one.
 */
public interface Auth0LibraryConnector {
    void doAuth0Login(Activity activity, Auth0LoginListener auth0LoginListener, boolean promptLogin);

    void doAuth0Logout(Activity activity, Auth0LoginListener auth0LoginListener);

    void doWhizBackendAuthorization(String userName, String accessToken, boolean showToast,
                                    String userEmailId, String userId);

    void validateAuth0Credentials(Activity activity, Auth0LoginListener auth0LoginListener, boolean showToast);
}
