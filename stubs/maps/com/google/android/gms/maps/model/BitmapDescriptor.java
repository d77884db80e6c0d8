// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Remembers what it was built from: a bitmap, or the hue of a default marker. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(Bitmap bitmap, Float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Stand-in only: the bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only: the hue given to defaultMarker, else null. */
    public Float getHue() {
        return hue;
    }
}
