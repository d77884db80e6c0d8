// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

/** A marker on the map; made by GoogleMap.addMarker from its options. */
public final class Marker {
    private LatLng position;
    private final float alpha;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        alpha = options.alpha;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public float getAlpha() {
        return alpha;
    }
}
