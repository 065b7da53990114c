package com.calvabex.presenter;

/**
 * Hears the outcome of browser sign-in and the backend authorisation that follows it.
 */
public interface BrowserLoginListener {
    void onLoginSuccess();

    default void onLoginFailure() {
    }
}
