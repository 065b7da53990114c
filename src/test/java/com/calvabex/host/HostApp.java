package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.calvabex.bmg.BrowserLoginApp;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;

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
        // Robolectric binds no service by itself: Analytics reaches its in-app service as on a
        // device without Play services
        ComponentName measurement = new ComponentName(this, AppMeasurementService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(measurement,
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(new Intent("com.google.android.gms.measurement.START")));
        super.onCreate();
    }
}
