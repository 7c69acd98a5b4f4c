// Stand-in for Google Play services location (not available here): the answer of a passed
// location settings check.
package com.google.android.gms.location;

/**
 * Carries no settings states, unlike the real response.
 */
public final class LocationSettingsResponse {
}
