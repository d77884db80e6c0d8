// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a plain view and hands its GoogleMap to getMapAsync callbacks once that view exists. A
 * touch released on the view (or performClick, which taps the centre) reaches the map's
 * OnMapClickListener with the point under it.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new PlainMapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handOver();
    }

    /** Calls back at once when the view exists, otherwise when it has been created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        handOver();
    }

    private void handOver() {
        if (getView() == null) {
            return;
        }
        while (!waiting.isEmpty()) {
            waiting.remove(0).onMapReady(map);
        }
    }

    private static final class PlainMapView extends FrameLayout {
        private final GoogleMap map;
        private float tapX = Float.NaN;
        private float tapY = Float.NaN;

        PlainMapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(0xFFE8E4DC);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                tapX = event.getX();
                tapY = event.getY();
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            float x = Float.isNaN(tapX) ? getWidth() / 2f : tapX;
            float y = Float.isNaN(tapY) ? getHeight() / 2f : tapY;
            tapX = Float.NaN;
            tapY = Float.NaN;
            map.tap(x, y);
            return true;
        }
    }
}
