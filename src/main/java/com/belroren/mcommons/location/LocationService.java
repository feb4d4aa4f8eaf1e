/*
 * Static holder of one LocationListener that feeds fixes from the GPS and network providers into
 * the shared BaseApplication.lastLocation. start registers the listener, stopUpdates removes it,
 * and getLastKnownLocation merges the providers' cached fixes into lastLocation and returns it.
 * All three methods are synchronized on the class, and a non-null listener is the sign that
 * updates are running.
 */
package com.belroren.mcommons.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.auth.ui.BaseApplication;
import app.util.CommonUtils;

/**
 * Keeps the device's last location (BaseApplication.lastLocation) current from the GPS and network
 * providers while a screen that needs it (header distances, photo stamps) runs. Without a location
 * permission it does nothing and the last location stays as it is.
 */
public final class LocationService {
    /** Updates at most once a minute, or after 50 m. */
    public static final long MIN_TIME_MS = 60000L;
    public static final float MIN_DISTANCE_M = 50f;

    /** The listener while updates are requested; null when stopped. */
    public static LocationListener listener;

    /**
     * Requests location updates (once; a second start while running does nothing). Any thread: the
     * updates arrive on the main thread.
     */
    @SuppressLint("MissingPermission")
    public static synchronized void start(Context context) {
        // A running listener or a missing permission ends start here; with no permission nothing
        // is registered, so a later start can still succeed once permission is granted.
        if (listener != null || !CommonUtils.hasLocationPermission(context)) {
            return;
        }
        // The application context keeps the manager lookup from depending on the calling activity.
        LocationManager manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix replaces lastLocation only when CommonUtils.isBetterLocation returns true
                // for it against the current one.
                if (CommonUtils.isBetterLocation(location, BaseApplication.lastLocation)) {
                    BaseApplication.lastLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // only fixes matter
            }

            @Override
            public void onProviderEnabled(String provider) {
                // updates of an enabled provider arrive by themselves
            }

            @Override
            public void onProviderDisabled(String provider) {
                // the last fix is kept
            }
        };
        // The one listener is registered with each provider the device has, so a single
        // removeUpdates in stopUpdates stops both; if neither exists, listener stays set and start
        // does nothing until stopUpdates.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                // Passing the main looper delivers callbacks on the main thread, whichever thread
                // called start.
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener,
                        Looper.getMainLooper());
            }
        }
    }

    /**
     * Stops the updates started by start; the last location is kept.
     */
    public static synchronized void stopUpdates(Context context) {
        if (listener != null) {
            LocationManager manager = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(listener);
            // Clearing the field lets the next start register again.
            listener = null;
        }
    }

    /**
     * The best known location: the newer or more accurate of the providers' last fixes and the
     * last one received; null when there is none (or no permission and none received).
     */
    @SuppressLint("MissingPermission")
    public static synchronized Location getLastKnownLocation(Context context) {
        if (CommonUtils.hasLocationPermission(context)) {
            LocationManager manager = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // The merged result is written back, so later fixes in onLocationChanged are compared
            // against it.
            BaseApplication.lastLocation = CommonUtils.getBestLastLocation(manager,
                    BaseApplication.lastLocation);
        }
        return BaseApplication.lastLocation;
    }
}
