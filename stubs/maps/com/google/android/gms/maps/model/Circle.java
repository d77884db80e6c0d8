// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the map; made by GoogleMap.addCircle from its options (default stroke 10 px black, no fill). */
public final class Circle {
    private LatLng center;
    private double radius;
    private List<PatternItem> strokePattern;
    private float strokeWidth = 10f;
    private int strokeColor = 0xFF000000;
    private int fillColor = 0;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokePattern(List<PatternItem> pattern) {
        strokePattern = pattern;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
