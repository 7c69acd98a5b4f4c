// Stand-in for Google Maps (not available here): a marker image, which nothing draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
