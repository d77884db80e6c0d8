// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /** Length in pixels. */
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
