package com.calvabex.presenter;

import com.calvabex.utils.Utils;

/**
 * Used where a login page is opened without anything to update afterwards: only logs the outcome.
 */
public class DefaultAuth0LoginListener implements Auth0LoginListener {
    @Override
    public void onLoginSuccess() {
        Utils.log("Auth0 login succeeded.");
    }

    @Override
    public void onLoginFailure() {
        Utils.log("Auth0 login failed.");
    }

    @Override
    public void onLogoutSuccess() {
        Utils.log("Auth0 logout succeeded.");
    }

    @Override
    public void onLogoutFailure() {
        Utils.log("Auth0 logout failed.");
    }
}
