// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps markers, circles and the camera of a plain view (web-mercator, 256 px wide world at zoom
 * 0). Handed out by SupportMapFragment.getMapAsync.
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Zoom range of the normal map type; the preferences narrow it. */
    private static final float LOWEST_ZOOM = 2f;
    private static final float HIGHEST_ZOOM = 21f;
    private static final double MAX_LAT = 85.05112878;

    /** The fragment's current view; its size drives newLatLngBounds and taps. */
    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private float minZoom = LOWEST_ZOOM;
    private float maxZoom = HIGHEST_ZOOM;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), LOWEST_ZOOM);
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public final void clear() {
        markers.clear();
        circles.clear();
    }

    /** Nothing to switch: the plain view draws no buildings. */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, minZoomPreference));
        maxZoom = Math.max(maxZoom, minZoom);
        camera = CameraPosition.fromLatLngZoom(camera.target, clampZoom(camera.zoom));
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, maxZoomPreference));
        minZoom = Math.min(minZoom, maxZoom);
        camera = CameraPosition.fromLatLngZoom(camera.target, clampZoom(camera.zoom));
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (update.bounds != null) {
            int width = view == null ? 0 : view.getWidth();
            int height = view == null ? 0 : view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("newLatLngBounds: map size can't be 0, the map view has not been laid out yet");
            }
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            double lngSpan = ne.longitude - sw.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double ySouth = worldY(sw.latitude);
            double yNorth = worldY(ne.latitude);
            // Padding that leaves no room counts as 1 px.
            double roomX = Math.max(1, width - 2 * update.padding);
            double roomY = Math.max(1, height - 2 * update.padding);
            double zoomX = log2(roomX / (256 * lngSpan / 360));
            double zoomY = log2(roomY / (256 * (ySouth - yNorth)));
            zoom = (float) Math.min(zoomX, zoomY);
            double latitude = sw.latitude == ne.latitude ? sw.latitude : latitudeOf((ySouth + yNorth) / 2);
            target = new LatLng(latitude, sw.longitude + lngSpan / 2);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
        }
        camera = CameraPosition.fromLatLngZoom(target, clampZoom(zoom));
    }

    /** Stand-in only, for tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only, for tests: the circles on the map, oldest first. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    /** A tap at view pixel (x, y): the point under it, through the current camera, goes to the click listener. */
    void tap(float x, float y) {
        if (onMapClickListener == null || view == null) {
            return;
        }
        double world = 256 * Math.pow(2, camera.zoom);
        double px = (camera.target.longitude + 180) / 360 * world + (x - view.getWidth() / 2.0);
        double py = worldY(camera.target.latitude) * world + (y - view.getHeight() / 2.0);
        onMapClickListener.onMapClick(new LatLng(latitudeOf(py / world), px / world * 360 - 180));
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    /** Web-mercator y of a latitude as a fraction of the world height, 0 at the top. */
    private static double worldY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    private static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
