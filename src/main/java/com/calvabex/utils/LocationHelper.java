/*
 * Keeps a device location in a static field shared by every instance and by static callers. One
 * path builds a Google Play services client with this object as its callback. Once the client
 * connects, onConnected asks the fused provider for its last location and stores the result when
 * it arrives. The other path, getLastKnownLocation, scans the platform LocationManager's enabled
 * providers directly, and getLocation returns whatever either path stored last, or null.
 */
package com.calvabex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Written from the fused-provider success callback and from getLastKnownLocation; the callback
     * can set it to null.
     */
    private static Location lastLocation;
    private GoogleApiClient googleApiClient;

    /**
     * Only configures the client, with this helper as its connection listeners; onConnected fires
     * once the client connects.
     */
    public synchronized void buildGoogleApiClient(Context context) {
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Needs either fine or coarse permission; with neither, returns without touching
        // lastLocation.
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(MFApp.getContext());
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Stores the result, which may be null when the provider has no cached
                        // location.
                        lastLocation = location;
                }
        });

        if (lastLocation != null)
            Log.d("MFApp", lastLocation.getProvider() + ": " + String.valueOf(lastLocation.getLatitude()) + " / " + String.valueOf(lastLocation.getLongitude()));
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("MFApp", "Failed to get the location");
    }

    public static Location getLocation() {
        return lastLocation;
    }

    /**
     * Uses context only to reach LocationManager; the permission checks go through the application
     * context. Returns null without permission, when no enabled provider has a fix, or on any
     * exception.
     */
    public static Location getLastKnownLocation(Context context) {
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {

            LocationManager mLocationManager = (LocationManager) context
                    .getApplicationContext().getSystemService(
                            Context.LOCATION_SERVICE);
            // true limits the list to enabled providers.
            List<String> providers = mLocationManager.getProviders(true);

            Location bestLocation = null;

            // pick the most accurate last known location among enabled providers
            for (String provider : providers) {

                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null)
                    continue;

                // getAccuracy is a radius in metres, so smaller wins: gps at 12 m beats network at
                // 30 m.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            if (bestLocation != null) {
                lastLocation = bestLocation;
                if (lastLocation != null)
                    Log.d("MFApp", lastLocation.getProvider() + ": " + String.valueOf(lastLocation.getLatitude()) + " / " + String.valueOf(lastLocation.getLongitude()));
            } else {
                // When nothing is found, lastLocation keeps its previous value.
                Log.w("MFApp", "Failed to get the location");
            }
            return bestLocation;
        }catch( Exception e ){
            e.printStackTrace();
        }
        return  null;
    }
}
