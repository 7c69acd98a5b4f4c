// Stand-in for Google Play services location (not available here): hands on to Android's
// LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();

    public static final SettingsApi SettingsApi =
            (client, request) -> new PendingResult<>(new LocationSettingsResult(settingsStatus(client.getContext())));

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    /** The application's LocationManager, which the whole app shares. */
    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** SUCCESS while a location provider is enabled, else RESOLUTION_REQUIRED through the location settings. */
    static Status settingsStatus(Context context) {
        // The request is not consulted: any enabled non-passive provider means success, while the
        // real check tests the requested priority against the device settings.
        for (String provider : locationManager(context).getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) return new Status(LocationSettingsStatusCodes.SUCCESS, null);
        }
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
