package com.calvabex.presenter;

/**
 * Hears the outcome of Auth0 sign-in, sign-out and credential checks; implement what you need.
 */
public interface Auth0LoginListener {
    default void onLoginSuccess() {
    }

    default void onLoginFailure() {
    }

    default void onLogoutSuccess() {
    }

    default void onLogoutFailure() {
    }
}
