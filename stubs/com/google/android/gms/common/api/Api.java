// Stand-in for Google Play services (not available here): names an API for a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
