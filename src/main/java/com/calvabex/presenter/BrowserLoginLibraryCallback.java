package com.calvabex.presenter;

import android.content.Context;

/**
 * Browser login library, set through MFApp.setBrowserLoginLibraryCallback.
 */
public interface BrowserLoginLibraryCallback {
    void doBrowserLogin(Context context, String url, int color, BrowserLoginListener browserLoginListener);
}
