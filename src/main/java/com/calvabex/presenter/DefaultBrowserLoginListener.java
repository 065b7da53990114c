package com.calvabex.presenter;

import com.calvabex.utils.Utils;

/**
 * Used where a login page is opened without anything to update afterwards: only logs the outcome.
 */
public class DefaultBrowserLoginListener implements BrowserLoginListener {
    @Override
    public void onLoginSuccess() {
        Utils.log("Browser login succeeded.");
    }

    @Override
    public void onLoginFailure() {
        Utils.log("Browser login failed.");
    }
}
