// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

/** One element of a stroke pattern (Dot or Gap). */
public class PatternItem {
    PatternItem() {
    }
}
