// Stand-in for Google Play services location (not available here): hands on to Android's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, List<LocationListener>> updates = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = LocationServices.locationManager(context);
    }

    /** The newest last known location of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return new Task<>(newest, null);
    }

    /** Hands each fix of the enabled providers on to the callback until removeLocationUpdates. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : manager.getProviders(true)) {
            // the passive provider repeats the other providers' fixes
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            // Only the interval goes on; the priority and fastest interval are ignored here,
            // though the fused provider honors both.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            listeners.add(listener);
        }
        updates.put(callback, listeners);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = updates.remove(callback);
        if (listeners != null) for (LocationListener listener : listeners) manager.removeUpdates(listener);
        return new Task<>(null, null);
    }
}
