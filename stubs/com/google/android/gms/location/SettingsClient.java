// Stand-in for Google Play services location (not available here): the location settings check
// as a Task, see LocationServices.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Status status = LocationServices.settingsStatus(context);
        return status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS
                ? new Task<>(new LocationSettingsResponse(), null)
                : new Task<>(null, new ApiException(status));
    }
}
