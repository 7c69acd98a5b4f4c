// Stand-in for Google Play services (not available here): a status code and the screen, if
// any, where the user can resolve it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Starts an Intent; the real Status starts its PendingIntent's sender.
        if (resolution != null) activity.startActivityForResult(resolution, requestCode);
    }
}
