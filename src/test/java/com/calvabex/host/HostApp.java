package com.calvabex.host;

import com.calvabex.bmg.BrowserLoginApp;
import com.google.firebase.FirebaseApp;

/**
 * The app's Application as Robolectric hosts it. On a device FirebaseInitProvider (declared in the
 * manifest) initialises Firebase before Application.onCreate; Robolectric creates manifest providers
 * only after it, so the host does that part here. Each test also starts as a new process would
 * (FreshProcess).
 */
public class HostApp extends BrowserLoginApp {
    @Override
    public void onCreate() {
        FreshProcess.reset();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
