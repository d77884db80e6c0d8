// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

/** A marker icon; nothing is drawn, so it holds nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
