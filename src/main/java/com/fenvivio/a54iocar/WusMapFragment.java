/*
 * Shows the selected car on a Google map and swaps one content container among map, warning,
 * weather and maintenance panels. onCreateView builds the panels, observes the activity's shared
 * view model for car name and id changes, waits for the first layout pass to build a floating
 * action menu, and sends a switch-information POST. onMapReady stores the map in a static field
 * that the nested static tasks draw on. RefreshLocation polls lastpointGet through the shared
 * Volley queue, saves changed readings to the LitePal Car row and publishes positions to the UI
 * thread; ShowLastPoints plots recent history points. The static showLastOnePoint mode (1 single
 * point, 2 history, 3 fences) decides whether polled positions may redraw the map.
 */
package com.fenvivio.a54iocar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.data.VirtualFence;
import com.fenvivio.a54iocar.utils.RefreshWeatherLayoutHandler;
import com.fenvivio.a54iocar.utils.SharedViewModel;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.altarel.promotedactions.PromotedActionsLibrary;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class WusMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    private static String TAG = "WusMapFragment";

    /**
     * Fences of the current car, loaded from LitePal on each fence-action tap and replaced whole;
     * static, so it is shared by every instance of this fragment.
     */
    private static List<VirtualFence> currentCarFences;

    private Runnable refreshTimeRunnable;
    /**
     * Message code the refresh runnable sends to refreshWeatherLayoutHandler once per second.
     */
    private static final int REFRESH_TIME = 1;
    TextView carNameText;
    /**
     * Set once the container is measured: true when it is taller than 600 pixels. It picks the
     * argument 1 or 2 for every openClosePromotedActions call.
     */
    boolean heighter = true;
    Context context;
    private LinearLayout linearLayout;
    private LinearLayout locationOptionLayout;

    private LinearLayout wargingOptionLayout;
    private LinearLayout weatherOptionLayout;
    private LinearLayout maintenanceOptionLayout;
    /**
     * Source of the current car id, name, last stored coordinates, distance unit, time mode and
     * device identifier used throughout this class.
     */
    private ToolFunctions myToolFunctions = new ToolFunctions();
    private SharedViewModel model;
    private WusMapLayout mapLayout;
    private WusWeatherLayout weatherLayout;
    private WusWarningLayout warningLayout;
    private WusMaintenanceLayout maintenanceLayout;
    private View wargingView;
    private View mapView;
    private View weatherView;
    private View maintenanceView;

    /**
     * The polling task. It is static so a later fragment instance can cancel a task an earlier one
     * started; the car-id observer replaces it, onPause cancels it and onResume restarts it when
     * missing or cancelled.
     */
    private static RefreshLocation refreshLocation;
    private PromotedActionsLibrary promotedActionsLibrary;
    /**
     * Copied from MainActivity.queue in onCreateView. It is static because the static nested tasks
     * post through it, so onCreateView must run before either task starts.
     */
    private static RequestQueue queue;

    /**
     * Each branch empties the container and adds one panel; headNav_status leaves the container
     * empty, and unknown ids return false so the item is not selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.headNav_mine:
                    linearLayout.removeAllViews();
                    linearLayout.addView(maintenanceView);
                    return true;
                case R.id.headNav_service:
                    linearLayout.removeAllViews();
                    linearLayout.addView(wargingView);
                    return true;
                case R.id.headNav_settings:
                    linearLayout.removeAllViews();
                    linearLayout.addView(weatherLayout);
                    return true;
                case R.id.headNav_status:
                    linearLayout.removeAllViews();
                    return true;
                default:
                    return false;
            }
        }
    };

    void setMapWorkingMode(int flag) {
        Log.d(TAG, "");
    }

    /**
     * Package-visible hook that hands the request straight to the warning panel's list refresh.
     */
    void handleRefreshWarningListIntent() {
        warningLayout.refreshWarningList();
    }

    /**
     * Fits a zoom to a circle: the radius grows by half, is divided by 500 m, and the zoom is 16
     * minus log2 of that scale, truncated. Example: radius 1000 m gives 1500, scale 3, log2 3 ≈
     * 1.585, 16 − 1.585 = 14.4, so 14. Radius 250 m gives scale 0.75, log2 ≈ −0.415, so 16. A null
     * circle gets 11.
     */
    private int getZoomLevel(Circle circle) {
        int zoomLevel = 11;
        if (circle != null) {
            double radius = circle.getRadius();
            radius = radius + radius / 2;
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        context = this.getContext();
        // Scoped to the activity, so every fragment of that activity reads and changes the same
        // car name and id.
        model = ViewModelProviders.of(getActivity()).get(SharedViewModel.class);
        // Must be assigned before any request below or any RefreshLocation runs, since those use
        // this static field.
        queue = MainActivity.queue;

        // Inflated without a parent; the fragment manager attaches the returned view.
        view = inflater.inflate(R.layout.map_content, null, false);

        linearLayout = (LinearLayout) view.findViewById(R.id.dynamic_container);
        carNameText = (TextView) view.findViewById(R.id.userDefinedCarName);
        // Initial name comes from stored settings; the observer below keeps it current afterwards.
        carNameText.setText(myToolFunctions.getCarName());

        //when the car name changed, update it even the map fragment is not shown to user
        Observer<String> carNameObserver = new Observer<String>() {
            @Override
            public void onChanged(final String newName) {
                // Update the UI, in this case, a TextView.
                carNameText.setText(newName);
                // mapLayout is assigned further down in this method; LiveData only delivers once
                // the fragment is started, which comes after onCreateView returns.
                mapLayout.refreshTheftAlarmStatus();
            }
        };
        model.getSelectedCarName().observe(this, carNameObserver);

        //when the car id changed, reload the switch information and restart the location refresh
        Observer<Integer> carIdObserver = new Observer<Integer>() {
            @Override
            public void onChanged(final Integer newId) {
                // Drops location requests still pending for the previous car so their replies
                // cannot land after the switch.
                queue.cancelAll("refreshLocation");

                // A car id of 0 means no car is selected, so the switch query is skipped.
                if (myToolFunctions.getCurrentCarId() != 0) {
                    //get switch information
                    String url = ToolFunctions.getUrlPrefix() + "switchGet";
                    // Form-encoded body: the car's service id and this device's identifier.
                    String postData = "ser_id=" + myToolFunctions.getCurrentCarId() + "&dev_uid=" + myToolFunctions.getMacAddress();

                    WusJsonObjectRequest jsonOblect = new WusJsonObjectRequest(Request.Method.POST, url, postData, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // "ret" arrives as a string; a non-numeric value throws
                                        // NumberFormatException, which the catch below only logs.
                                        // Only ret 0 stores the car type.
                                        int ret = Integer.parseInt(response.getString("ret"));
                                        if (ret == 0) {
                                            String carType = response.getString("car_type");
                                            myToolFunctions.setCarType(carType);
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "Json request onResponse error " + e.toString());
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, error.toString());
                        }
                    });
                    // Default timeout and backoff multiplier, with 3 retries instead of the
                    // default.
                    jsonOblect.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsonOblect);
                }


                // Back to single-point mode so positions from the new poller may redraw the map.
                showLastOnePoint = 1;
                // Stored coordinates are strings; Double.valueOf throws on a non-numeric value.
                latDouble = Double.valueOf(myToolFunctions.getLastLat());
                longDouble = Double.valueOf(myToolFunctions.getLastLon());
                // Uses the static map set in onMapReady, so that callback must have run before a
                // car id change is delivered.
                mMap.clear();

                LatLng cooridinate;

                // A zero latitude or longitude makes the product 0 and counts as no stored
                // position: no marker, and the camera goes to a fixed fallback coordinate.
                if (latDouble * longDouble != 0) {
                    cooridinate = new LatLng(latDouble, longDouble);
                    mMap.addMarker(new MarkerOptions().position(cooridinate));
                } else {
                    cooridinate = new LatLng(25.0375465, 121.562244);
                }

                mMap.moveCamera(CameraUpdateFactory.newLatLng(cooridinate));

                // cancel(true) sets the flag the poller's loop checks, so the old loop ends and
                // cancels its tagged requests.
                if (refreshLocation != null) {
                    refreshLocation.cancel(true);
                }

                if (myToolFunctions.getCurrentCarId() != 0) {
                    // execute() runs on AsyncTask's serial executor, which this endless loop holds
                    // until cancelled; ShowLastPoints therefore uses THREAD_POOL_EXECUTOR so it is
                    // not queued behind it.
                    refreshLocation = new RefreshLocation(mapLayout, maintenanceLayout, context, model);
                    refreshLocation.execute();
                    warningLayout.refreshWarningList();
                }
                carNameText.setText(myToolFunctions.getCarName());
                mapLayout.refreshTimeString();
                maintenanceLayout.refreshMaintenanceLayout();
            }
        };
        model.getSelectedCarId().observe(this, carIdObserver);

        maintenanceLayout = new WusMaintenanceLayout(MyApplication.getAppContext());
        maintenanceView = maintenanceLayout.init(container);

        weatherLayout = new WusWeatherLayout(getContext());
        // The handler owns weather-panel updates and receives the REFRESH_TIME messages posted by
        // the runnable below.
        refreshWeatherLayoutHandler = new RefreshWeatherLayoutHandler(weatherLayout);
        weatherView = weatherLayout.init(container);

        // Sends REFRESH_TIME every second and re-posts itself. It is started and stopped in
        // onHiddenChanged, and stopped for good in onDestroy.
        refreshTimeRunnable = new Runnable() {
            @Override
            public void run() {
                Message msg = refreshWeatherLayoutHandler.obtainMessage();
                // Set job
                msg.what = REFRESH_TIME;
                refreshWeatherLayoutHandler.sendMessage(msg);
                //every seconds
                refreshWeatherLayoutHandler.postDelayed(this, 1000);
            }
        };

        warningLayout = new WusWarningLayout(MyApplication.getAppContext());
        wargingView = warningLayout.init(container);

        mapLayout = new WusMapLayout(getContext());
        mapView = mapLayout.init(container);

        // The map panel is what the container shows first.
        linearLayout.addView(mapView);

        // The action menu depends on the container's measured height, which is only known after a
        // layout pass.
        final FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.container);
        ViewTreeObserver vto = frameLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the menu is built only once, although global layout fires on
                // every later pass too.
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                heighter = frameLayout.getMeasuredHeight() > 600 ? true : false;

                promotedActionsLibrary = new PromotedActionsLibrary();
                promotedActionsLibrary.setup(getContext().getApplicationContext(), frameLayout);

                View.OnClickListener onMainButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promotedActionsLibrary.openClosePromotedActions(heighter ? 1 : 2);
                    }
                };

                View.OnClickListener lastpointsbitemListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        promotedActionsLibrary.openClosePromotedActions(heighter ? 1 : 2);

                        // A new history task is always started; an earlier one is cancelled only
                        // if it has already finished, while a running one is left as is.
                        if (showLastPoints != null) {
                            if (showLastPoints.getStatus() == AsyncTask.Status.FINISHED) {
                                showLastPoints.cancel(true);
                            }
                        }

                        showLastPoints = new ShowLastPoints();
                        // Thread pool keeps this task from waiting behind RefreshLocation on the
                        // serial executor.
                        showLastPoints.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                View.OnClickListener lastpointListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        promotedActionsLibrary.openClosePromotedActions(heighter ? 1 : 2);

                        // Redraws only the last known point at zoom 16, or moves to the fallback
                        // coordinate without a marker when none is stored.
                        mMap.clear();
                        if (latDouble * longDouble != 0) {
                            mMap.addMarker(new MarkerOptions().position(new LatLng(latDouble, longDouble)));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latDouble, longDouble), 16));
                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0375465, 121.562244), 16));
                        }
                        // Mode 1 lets RefreshLocation redraw the map again.
                        showLastOnePoint = 1;
                        // ShowLastPoints' doInBackground returns right after queueing its request,
                        // so the task is normally FINISHED while its reply is still pending; the
                        // reply listener checks isCancelled before drawing.
                        if (showLastPoints != null) {
                            if (showLastPoints.getStatus() == AsyncTask.Status.FINISHED) {
                                showLastPoints.cancel(true);
                            }
                        }
                    }
                };

                View.OnClickListener virtualfenceListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        promotedActionsLibrary.openClosePromotedActions(heighter ? 1 : 2);

                        // Mode 3 keeps RefreshLocation's progress updates from clearing the
                        // fences.
                        showLastOnePoint = 3;

                        // show all fences of the current car, each with a marker on its center
                        currentCarFences = LitePal.where("carSerId = ?",
                                Integer.toString(myToolFunctions.getCurrentCarId())).find(VirtualFence.class);

                        mMap.clear();

                        float maxZoom = 0;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // Fence centers are stored as strings and parsed here; each fence gets a
                        // marker, a circle and a place in the bounds.
                        for (VirtualFence vf : currentCarFences) {
                            LatLng position = new LatLng(Double.parseDouble(vf.getCenterLat()), Double.parseDouble(vf.getCenterLon()));
                            mMap.addMarker(new MarkerOptions().position(position));
                            builder.include(position);

                            CircleOptions circleOptions;
                            // Circle radius in metres: stored radius times 1000 when the unit
                            // setting is 1, times 1600 otherwise. Example: radius 2 gives 2000 m
                            // or 3200 m.
                            if (myToolFunctions.getUnit() == 1) {
                                circleOptions = new CircleOptions().center(position).radius(vf.getCircleRadius() * 1000);
                            } else {
                                circleOptions = new CircleOptions().center(position).radius(vf.getCircleRadius() * 1600);
                            }
                            Circle circle = mMap.addCircle(circleOptions);
                            circle.setStrokePattern(Arrays.<PatternItem>asList(new Dot(), new Gap(10)));
                            circle.setStrokeWidth(5);
                            circle.setStrokeColor(Color.argb(240, 255, 0, 0));
                            circle.setFillColor(Color.argb(0x1f, 0, 255, 0));

                            // Keeps the smallest zoom among all circles, with 0 meaning none seen
                            // yet. Example: circles giving 14 and 12 leave maxZoom at 12.
                            float currentZoom = getZoomLevel(circle);
                            if (maxZoom == 0) {
                                maxZoom = currentZoom;
                            } else if (currentZoom < maxZoom) {
                                maxZoom = currentZoom;
                            }
                        }
                        // With no fences the map stays cleared and the camera does not move.
                        // Otherwise the camera fits all centers with 50 px padding, then zooms out
                        // to maxZoom if the fitted zoom is closer than the widest circle allows.
                        if (currentCarFences.size() > 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                            if (mMap.getCameraPosition().zoom > maxZoom)
                                mMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
                        }
                    }
                };

                // Item order here is the order the library receives the actions; the main button
                // is added last.
                promotedActionsLibrary.addItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_my_location_png), lastpointListener);
                promotedActionsLibrary.addItem(ContextCompat.getDrawable(getContext(), R.drawable.history), lastpointsbitemListener);
                promotedActionsLibrary.addItem(ContextCompat.getDrawable(getContext(), R.drawable.fence), virtualfenceListener);
                promotedActionsLibrary.addMainItem(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_input_add), onMainButtonListener);
            }
        });


        locationOptionLayout = (LinearLayout) view.findViewById(R.id.mainpage_location);
        locationOptionLayout.setOnClickListener(this);
        wargingOptionLayout = (LinearLayout) view.findViewById(R.id.mainpage_warning);
        wargingOptionLayout.setOnClickListener(this);
        weatherOptionLayout = (LinearLayout) view.findViewById(R.id.mainpage_weather);
        weatherOptionLayout.setOnClickListener(this);
        maintenanceOptionLayout = (LinearLayout) view.findViewById(R.id.mainpage_maintenance);
        maintenanceOptionLayout.setOnClickListener(this);

        // The map is a child fragment of map_content; getMapAsync calls onMapReady later, and
        // without the fragment mMap is never set by this instance.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.myMapView);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        //get switch information
        String url = ToolFunctions.getUrlPrefix() + "switchGet";
        String postData = "ser_id=" + myToolFunctions.getCurrentCarId() + "&dev_uid=" + myToolFunctions.getMacAddress();

        WusJsonObjectRequest jsonOblect = new WusJsonObjectRequest(Request.Method.POST, url, postData, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int ret = Integer.parseInt(response.getString("ret"));
                            if (ret == 0) {
                                String carType = response.getString("car_type");
                                myToolFunctions.setCarType(carType);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Json request onResponse error " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        });
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonOblect);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the per-second runnable so the handler holds no more posts from this fragment.
        refreshWeatherLayoutHandler.removeCallbacks(refreshTimeRunnable);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The runnable runs only while the fragment is shown; post starts it at once, and it
        // re-posts itself every second until removed here.
        if (hidden) {
            refreshWeatherLayoutHandler.removeCallbacks(refreshTimeRunnable);
        } else {
            refreshWeatherLayoutHandler.post(refreshTimeRunnable);
        }
    }

    /**
     * Each of the four option layouts gets its own color when it is the chosen one and the default
     * menu color otherwise.
     */
    private void setHeadNavigationBarBackground(int id) {
        locationOptionLayout.setBackgroundColor(
                getResources().getColor(id == R.id.mainpage_location ? R.color.locationOptionBkgColor : R.color.defaultMenuBkgColor));
        wargingOptionLayout.setBackgroundColor(
                getResources().getColor(id == R.id.mainpage_warning ? R.color.warningOptionBkgColor : R.color.defaultMenuBkgColor));
        weatherOptionLayout.setBackgroundColor(
                getResources().getColor(id == R.id.mainpage_weather ? R.color.weatherOptionBkgColor : R.color.defaultMenuBkgColor));
        maintenanceOptionLayout.setBackgroundColor(
                getResources().getColor(id == R.id.mainpage_maintenance ? R.color.maintenanceOptionBkgColor : R.color.defaultMenuBkgColor));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainpage_location:
                setHeadNavigationBarBackground(R.id.mainpage_location);
                linearLayout.removeAllViews();
                linearLayout.addView(mapView);
                break;
            case R.id.mainpage_warning:
                setHeadNavigationBarBackground(R.id.mainpage_warning);
                // The list is refreshed only when a car is selected; the panel is shown either
                // way.
                if (myToolFunctions.getCurrentCarId() != 0) {
                    warningLayout.refreshWarningList();
                }
                linearLayout.removeAllViews();
                linearLayout.addView(wargingView);
                break;
            case R.id.mainpage_weather:
                setHeadNavigationBarBackground(R.id.mainpage_weather);

                // && binds tighter than ||, so this is (both stored coordinates not "0.0" and
                // counter at least 720) or the car id differs from the last refreshed one.
                // Example: same car, counter 700, no refresh; another car, refresh even with "0.0"
                // coordinates.
                boolean needRefresh = !myToolFunctions.getLastLat().equals("0.0") && !myToolFunctions.getLastLon().equals("0.0")
                        && (weatherRefreshTimeCounter >= 720) || lastWeatherRefreshCarId != myToolFunctions.getCurrentCarId();
                if (needRefresh) {
                    weatherLayout.refreshWeather();
                    // Counter restarts and the car is remembered so the next open waits for 720
                    // more polls or a car change.
                    weatherRefreshTimeCounter = 0;
                    lastWeatherRefreshCarId = myToolFunctions.getCurrentCarId();
                }

                linearLayout.removeAllViews();
                linearLayout.addView(weatherView);
                break;
            case R.id.mainpage_maintenance:
                setHeadNavigationBarBackground(R.id.mainpage_maintenance);

                linearLayout.removeAllViews();
                linearLayout.addView(maintenanceView);
                break;
            default:
                Log.d(TAG, "clicked id is" + v.getId());
        }
    }

    @Override
    public void onPause() {
        // Polling stops while the fragment is paused; the loop sees the flag on its next pass.
        if (refreshLocation != null) {
            refreshLocation.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A task that was neither cancelled nor replaced keeps running; after onPause the old one
        // is cancelled, so a fresh one starts here.
        if (myToolFunctions.getCurrentCarId() != 0) {
            if (refreshLocation == null || refreshLocation.isCancelled()) {
                refreshLocation = new RefreshLocation(this.mapLayout, this.maintenanceLayout, this.context, this.model);
                refreshLocation.execute();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shared with the static nested tasks; set only in onMapReady.
     */
    private static GoogleMap mMap;
    /**
     * Map mode: 1 shows the single polled point and lets RefreshLocation redraw, 2 shows history
     * points, 3 shows fences.
     */
    private static volatile int showLastOnePoint = 1;
    /**
     * Incremented once per lastpointGet request RefreshLocation sends; starting at 720 lets the
     * first weather open refresh when coordinates are stored.
     */
    private static Integer weatherRefreshTimeCounter = 720;
    private static Integer lastWeatherRefreshCarId = 0;

    /**
     * Last known position, written by onMapReady, the car-id observer and RefreshLocation's reply;
     * read by the my-location action and ShowLastPoints.
     */
    static Double latDouble = 0.0, longDouble = 0.0;

    private ShowLastPoints showLastPoints;
    private RefreshWeatherLayoutHandler refreshWeatherLayoutHandler;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setBuildingsEnabled(false);
        // Limits user zoom to the range 5 to 24.
        mMap.setMinZoomPreference(5);
        mMap.setMaxZoomPreference(24);

        mMap.getUiSettings();

        // A fresh map starts in single-point mode with the stored last position, like the car-id
        // observer.
        showLastOnePoint = 1;

        latDouble = Double.valueOf(myToolFunctions.getLastLat());
        longDouble = Double.valueOf(myToolFunctions.getLastLon());

        LatLng cooridinate;

        if (latDouble * longDouble != 0) {
            cooridinate = new LatLng(latDouble, longDouble);
            mMap.addMarker(new MarkerOptions().position(cooridinate));
        } else {
            cooridinate = new LatLng(25.0375465, 121.562244);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(cooridinate));
    }

    /**
     * doInBackground only queues the request and returns 0; the reply listener fills
     * lastCoordinates and calls publishProgress, so the drawing happens in onProgressUpdate on the
     * UI thread.
     */
    static class ShowLastPoints extends AsyncTask<Void, ShowLastPoints.HistoryPointsObject, Integer> {

        /**
         * Five slots, one per history point by its index in the reply, so the info array must hold
         * at most five entries; unused slots stay null.
         */
        private HistoryPointsObject[] lastCoordinates = new HistoryPointsObject[5];

        /**
         * A new builder per task, and a new task per tap, so bounds never mix points from earlier
         * taps.
         */
        private LatLngBounds.Builder lastpointsBoundBuilder = new LatLngBounds.Builder();
        private ToolFunctions toolFunctionsBackground = new ToolFunctions();

        @Override
        protected Integer doInBackground(Void... voids) {
            String url = ToolFunctions.getUrlPrefix() + "lastpointsGet";
            String postData = "ser_id=" + toolFunctionsBackground.getCurrentCarId() + "&dev_uid=" + toolFunctionsBackground.getMacAddress();

            WusJsonObjectRequest jsonObjectRequest = new WusJsonObjectRequest(Request.Method.POST, url, postData, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A my-location tap after this request cancelled the task: the reply
                            // is dropped, so the single-point view stays.
                            if (isCancelled()) {
                                return;
                            }
                            try {
                                int ret = Integer.parseInt(response.getString("ret"));
                                switch (ret) {
                                    case 0://success
                                        JSONArray jsonArray = response.getJSONArray("info");

                                        boolean date24;
                                        date24 = toolFunctionsBackground.getTimeMode();

                                        // Mode 2 is set before redrawing so polled positions stop
                                        // replacing the history markers.
                                        showLastOnePoint = 2;
                                        mMap.clear();
                                        String uploadTime;
                                        // Slots are cleared first so points from an earlier reply
                                        // are never drawn again.
                                        for (int i = 0; i < 5; i++) {
                                            lastCoordinates[i] = null;
                                        }

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            uploadTime = jsonArray.getJSONObject(i).getString("CAR_TM");

                                            // CAR_TM is read as yyyyMMddHHmmss in UTC and shown in
                                            // the device zone, in 24-hour or 12-hour form by
                                            // setting. Example: 12:00:00 UTC in a zone 8 hours
                                            // ahead shows as 20:00:00, or 08:00:00 PM. On a parse
                                            // failure the raw string is kept.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                            sdf.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));

                                            try {
                                                Date d = sdf.parse(uploadTime);
                                                long dateLongType = d.getTime();
                                                Date origDate = new Date(dateLongType);

                                                sdf.setTimeZone(TimeZone.getDefault());
                                                if (date24 == true) {
                                                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                                } else {
                                                    sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                                }
                                                uploadTime = sdf.format(origDate);

                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // CAR_LAT and CAR_LONG are strings parsed to doubles;
                                            // the formatted time becomes the marker title.
                                            lastCoordinates[i] = new HistoryPointsObject(new LatLng(Double.parseDouble(jsonArray.getJSONObject(i).getString("CAR_LAT")), Double.parseDouble(jsonArray.getJSONObject(i).getString("CAR_LONG"))), uploadTime);
                                        }

                                        Log.d(TAG, "publish coordinates, array lastCoordinates elements number is " + lastCoordinates.length);

                                        // The whole five-slot array is passed as the varargs,
                                        // trailing nulls included; onProgressUpdate skips the
                                        // nulls.
                                        publishProgress(lastCoordinates);

                                        break;
                                    // Non-zero codes are only logged; the map and mode stay as
                                    // they were.
                                    case 1:
                                    case 2:
                                        Log.e(TAG, "uid or serid wrong");
                                        break;
                                    case 3:
                                        Log.e(TAG, "dev_uid&ser_id repeat ");
                                        break;
                                    case 4001:
                                    default:
                                        Log.e(TAG, "response is " + response);
                                        break;
                                }

                            } catch (JSONException e) {
                                Log.d(TAG, "parse string as JSONObject error");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, error.toString());
                }
            });

            queue.add(jsonObjectRequest);
            return 0;
        }

        @Override
        protected void onProgressUpdate(HistoryPointsObject... position) {
            // Each non-null point gets a blue marker whose alpha falls by 0.16 per index: slot 0
            // is opaque, slot 4 is 0.36.
            int markedPointsNumber = 0;
            if (position.length != 0) {
                for (int i = 0; i < position.length; i++) {
                    if (position[i] != null) {
                        markedPointsNumber++;
                        mMap.addMarker(new MarkerOptions().position(position[i].pointLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).alpha(1 - i * 0.16f).title(position[i].pointUpdateTime));
                        lastpointsBoundBuilder.include(lastCoordinates[i].pointLocation);
                    }
                }

                // Fits all points with 150 px padding, then caps the zoom at 16 so one point or
                // close points are not shown too near.
                if (markedPointsNumber > 0) {
                    LatLngBounds bounds = lastpointsBoundBuilder.build();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                    if (mMap.getCameraPosition().zoom > 16) {
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                    }
                }
            } else {
                // A zero-length update redraws the last known point, or none when a coordinate is
                // 0, at zoom 14 and returns to single-point mode.
                mMap.clear();
                if (latDouble * longDouble != 0) {
                    mMap.addMarker(new MarkerOptions().position(new LatLng(latDouble, longDouble)));
                }
                showLastOnePoint = 1;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latDouble, longDouble), 14));
            }
        }

        /**
         * One history point: its position and its formatted upload time.
         */
        static class HistoryPointsObject {
            LatLng pointLocation;
            String pointUpdateTime;

            HistoryPointsObject(LatLng location, String date) {
                pointLocation = location;
                pointUpdateTime = date;
            }
        }
    }

    /**
     * Loops until cancelled: when no request is pending it bumps the weather counter, cancels
     * older tagged requests and sends a new lastpointGet; otherwise it sleeps 10 s. Since each
     * send is followed by at least one sleep, a cycle lasts at least 10 s, so 720 cycles take at
     * least 7200 s, two hours. Replies update the cached values, save the Car row and publish the
     * position.
     */
    static class RefreshLocation extends AsyncTask<Void, LatLng, Boolean> {
        private boolean gettingLocation = false;
        /**
         * Starts true so the first reply saves the row; reset only after a position is published.
         */
        boolean dataDifferent = true;
        WeakReference<WusMapLayout> holdingWusMapLayout;
        WeakReference<WusMaintenanceLayout> holdingWusMaintenanceLayout;
        Double latestBatteryVol;
        /**
         * Last values seen; the -1, empty-string and 0.0 starting values make the first reply
         * count as a change.
         */
        Double oldLatestBatteryVol = 0.0;
        int oldSignalStrength = -1;
        int oldErrorCode = -1;
        int oldOerCode = -1;
        int oldEmCode = -1;
        String oldLastDataTime = "";
        String oldLastLocationTime = "";
        boolean oldTimeFormat = true;
        boolean oldLocationTimeFormat = true;

        Double oldLatDouble = 0.0, oldLongDouble = 0.0;

        SharedViewModel backModel;
        Context backupContext;

        /**
         * Set by a 4003 reply for a selected car; the loop then returns false, and onPostExecute
         * shows the dialog.
         */
        Boolean notBindError = false;

        private ToolFunctions toolFunctionsBackground;


        RefreshLocation(WusMapLayout mapLayout, WusMaintenanceLayout maintenanceLayout, Context context, SharedViewModel model) {
            holdingWusMapLayout = new WeakReference<>(mapLayout);
            holdingWusMaintenanceLayout = new WeakReference<>(maintenanceLayout);
            toolFunctionsBackground = new ToolFunctions();
            backModel = model;
            backupContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            while (!isCancelled()) {
                // Checked before sending so the loop ends on the pass after the not-bound reply.
                if (notBindError) {
                    return false;
                }

                if (gettingLocation) {
                    SystemClock.sleep(10000);
                } else {
                    weatherRefreshTimeCounter++;

                    gettingLocation = true;
                    // Captured so the reply is stored under the car it was asked for even if the
                    // selection changes meanwhile.
                    int requestCarId = toolFunctionsBackground.getCurrentCarId();
                    queue.cancelAll("refreshLocation");

                    String url = ToolFunctions.getUrlPrefix() + "lastpointGet";
                    String postData = "ser_id=" + requestCarId + "&dev_uid=" + toolFunctionsBackground.getMacAddress();

                    Request<?> jsonOblect = new WusJsonObjectRequest(Request.Method.POST, url, postData, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(TAG, response.toString());
                                    // Cleared first so the loop sends again after its current
                                    // sleep, even if parsing below fails.
                                    gettingLocation = false;
                                    boolean date24 = toolFunctionsBackground.getTimeMode();

                                    try {
                                        // Replies 0, 1 and 2 are all treated as carrying data.
                                        if (response.getInt("ret") == 0 || response.getInt("ret") == 1
                                                || response.getInt("ret") == 2) {

                                            Car car;
                                            // Looks up the row of the requested car; a missing row
                                            // yields a new Car and forces a save.
                                            List<Car> cars = LitePal.where("carId = ?", ("" + requestCarId)).limit(1).find(Car.class);
                                            if (cars.size() == 0) {
                                                car = new Car();
                                                dataDifferent = true;
                                            } else {
                                                car = cars.get(0);
                                            }

                                            if (response.has("info")) {
                                                JSONObject info = response.getJSONArray("info").getJSONObject(0);

                                                latestBatteryVol = info.getDouble("CAR_VOL");
                                                int signalStrength = info.getInt("CAR_SG");
                                                // These three codes arrive as hex strings: "1A"
                                                // gives 26.
                                                int ControllerErrorCode = Integer.parseInt(info.getString("CAR_CTE"), 16);
                                                int oerCode = Integer.parseInt(info.getString("CAR_OER"), 16);
                                                int emCode = Integer.parseInt(info.getString("CAR_EM"), 16);
                                                String lastDataTime = info.getString("CAR_TM");

                                                // The time is reformatted only when the raw time or
                                                // the 12/24-hour setting changed; conversion follows
                                                // the same UTC-to-device-zone steps as
                                                // ShowLastPoints.
                                                if (!oldLastDataTime.equals(lastDataTime) || oldTimeFormat != date24) {
                                                    oldLastDataTime = lastDataTime;
                                                    oldTimeFormat = date24;
                                                    dataDifferent = true;
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                                                    try {
                                                        Date d = sdf.parse(lastDataTime);
                                                        long dateLongType = d.getTime();
                                                        Date origDate = new Date(dateLongType);

                                                        sdf.setTimeZone(TimeZone.getDefault());
                                                        if (date24 == true) {
                                                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                                        } else {
                                                            sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                                        }
                                                        lastDataTime = sdf.format(origDate);
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    car.setLastDataTime(lastDataTime);
                                                }

                                                if (!oldLatestBatteryVol.equals(latestBatteryVol)) {
                                                    car.setBatteryVoltage(latestBatteryVol.floatValue());
                                                    oldLatestBatteryVol = latestBatteryVol;
                                                    dataDifferent = true;
                                                }

                                                if (oldErrorCode != ControllerErrorCode) {
                                                    car.setControllerErrorNo(ControllerErrorCode);
                                                    oldErrorCode = ControllerErrorCode;
                                                    dataDifferent = true;
                                                }
                                                if (oldOerCode != oerCode) {
                                                    // Bit 0x04 sets anti-theft; bit 0x01 means power on,
                                                    // else bit 0x02 means off, and neither leaves the
                                                    // stored power state alone. Example: code 0x05 gives
                                                    // anti-theft true and power on.
                                                    car.setAntiThiefState((oerCode & 0x04) == 0x04 ? true : false);
                                                    if ((oerCode & 0x01) == 0x01) {
                                                        car.setCarPowerState(true);
                                                    } else if ((oerCode & 0x02) == 0x02) {
                                                        car.setCarPowerState(false);
                                                    }
                                                    oldOerCode = oerCode;
                                                    dataDifferent = true;
                                                }

                                                if (oldEmCode != emCode) {
                                                    car.setEmergencyCode(emCode);
                                                    oldEmCode = emCode;
                                                    dataDifferent = true;
                                                }
                                                if (oldSignalStrength != signalStrength) {
                                                    car.setSignalStrength(signalStrength);
                                                    oldSignalStrength = signalStrength;
                                                    dataDifferent = true;
                                                }
                                            }

                                            if (response.has("info_pos")) {
                                                JSONObject infoPos = response.getJSONArray("info_pos").getJSONObject(0);
                                                String lastLocationTime = infoPos.getString("CAR_TM");
                                                if (!oldLastLocationTime.equals(lastLocationTime) || oldLocationTimeFormat != date24) {
                                                    oldLastLocationTime = lastLocationTime;
                                                    oldLocationTimeFormat = date24;
                                                    dataDifferent = true;
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                                                    try {
                                                        Date d = sdf.parse(lastLocationTime);
                                                        long dateLongType = d.getTime();
                                                        Date origDate = new Date(dateLongType);

                                                        sdf.setTimeZone(TimeZone.getDefault());
                                                        if (date24 == true) {
                                                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                                        } else {
                                                            sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                                        }
                                                        lastLocationTime = sdf.format(origDate);
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    car.setLastLocationTime(lastLocationTime);
                                                }
                                            }

                                            // Position comes from info_pos when it has CAR_LAT,
                                            // else from info. The statics are overwritten even
                                            // with zeros, but the row is updated only for a
                                            // nonzero, changed pair.
                                            if (response.has("info_pos") && response.getJSONArray("info_pos").getJSONObject(0).has("CAR_LAT")) {
                                                JSONObject infoPos = response.getJSONArray("info_pos").getJSONObject(0);
                                                latDouble = infoPos.getDouble("CAR_LAT");
                                                longDouble = infoPos.getDouble("CAR_LONG");
                                                if (latDouble * longDouble != 0 && (!oldLatDouble.equals(latDouble)
                                                        || !oldLongDouble.equals(longDouble))) {
                                                    car.setLastLat(latDouble.toString());
                                                    car.setLastLon(longDouble.toString());

                                                    oldLatDouble = latDouble;
                                                    oldLongDouble = longDouble;
                                                    dataDifferent = true;
                                                }
                                            } else if (response.has("info") && response.getJSONArray("info").getJSONObject(0).has("CAR_LAT")) {
                                                JSONObject infoPos = response.getJSONArray("info").getJSONObject(0);
                                                latDouble = infoPos.getDouble("CAR_LAT");
                                                longDouble = infoPos.getDouble("CAR_LONG");

                                                if (latDouble * longDouble != 0 && (!oldLatDouble.equals(latDouble)
                                                        || !oldLongDouble.equals(longDouble))) {
                                                    car.setLastLat(latDouble.toString());
                                                    car.setLastLon(longDouble.toString());

                                                    oldLatDouble = latDouble;
                                                    oldLongDouble = longDouble;
                                                    dataDifferent = true;
                                                }
                                            }
                                            // Saved only when something changed or the row is new,
                                            // to avoid a write on every poll.
                                            if (dataDifferent) {
                                                car.save();
                                            }

                                            // Zero coordinates publish nothing, so dataDifferent
                                            // stays true and the next reply saves again.
                                            if (latDouble != 0 && longDouble != 0) {
                                                LatLng cooridinate = new LatLng(latDouble, longDouble);

                                                publishProgress(cooridinate);
                                                dataDifferent = false;
                                            }
                                        } else if (response.getInt("ret") == 4003) {
                                            // Car id 0 never counts as unbound, so an empty
                                            // selection does not raise the dialog.
                                            if (requestCarId != 0) {
                                                notBindError = true;
                                            }
                                        } else {
                                            Log.d(TAG, "server return not 0 " + response);
                                        }
                                    } catch (JSONException e) {
                                        Log.d(TAG, "parse string as JSONObject error");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            gettingLocation = false;
                            Log.d(TAG, "getResponse Error" + error.toString());
                        }
                    }).setTag("refreshLocation");
                    queue.add(jsonOblect);
                }
            }
            // Pending polls are dropped when the loop ends; returning true shows no dialog.
            queue.cancelAll("refreshLocation");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean carStillBound) {
            //Car not belong to this account
            if (carStillBound == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(backupContext);
                builder.setMessage(R.string.CarBeenDelete);

                // The dialog can only be closed with OK, which resets the stored car id and the
                // shared model to 0; the model change reaches the car-id observer.
                builder.setCancelable(false);
                builder.setNeutralButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                toolFunctionsBackground.setCurrentCarId(0);
                                backModel.changeCarId(0);
                            }
                        });

                builder.show();

            }
            super.onPostExecute(carStillBound);
        }

        @Override
        protected void onProgressUpdate(LatLng... location) {

            Log.d(TAG, "get in show one point progress update, showLastOnePoint is " + showLastOnePoint);
            // The panels are refreshed only while the map panel is still referenced.
            if (holdingWusMapLayout.get() != null) {
                holdingWusMapLayout.get().refreshTimeString();
                holdingWusMaintenanceLayout.get().refreshMaintenanceLayout();
            }

            // Only single-point mode redraws; history and fence views stay until the user returns
            // to mode 1.
            if (showLastOnePoint == 1) {
                mMap.clear();
                // A zero coordinate moves to the fallback coordinate without a marker.
                if (location[0].latitude * location[0].longitude == 0) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.0375465, 121.562244)));
                } else {
                    Log.d(TAG, "location is " + location[0].latitude + ", long is " + location[0].longitude);
                    mMap.addMarker(new MarkerOptions().position(location[0]));
                    // The camera follows the car only when the follow setting is on; otherwise
                    // just the marker moves.
                    if (toolFunctionsBackground.getMapFollow()) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(location[0]));
                    }
                }

            }
        }
    }
}
