/*
 * Lets the user place or move a circular fence for one car on a Google map, size it with a seek
 * bar, name it, and store it both in the local LitePal database and on a server. onCreate reads
 * the intent (car serial, add-or-edit flag and, for edits, the old rule name and radius), wires
 * the save button and seek bar, then requests the map. onMapReady draws the marker and circle from
 * the stored fence or from the car's last position, and map clicks move both. Saving builds a
 * VirtualFence, writes it locally, then geocode_and_save_cloud sends a reverse-geocode request
 * that fills in the address and a fenceAdd or fenceUpdate POST whose ret "0" finishes the
 * activity. Static fields carry the car, rule name, fence and cloud id between the click handler
 * and the asynchronous callbacks.
 */
package com.fenvivio.a54iocar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.data.VirtualFence;
import com.fenvivio.a54iocar.utils.InputFilterUtils;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Registered as the map callback by getMapAsync in onCreate, and as the click listener inside
 * onMapReady, so map clicks only arrive once the marker and circle exist.
 */
public class WusAddNewFence extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private EditText ruleNameEditText;
    private Button saveFenceRuleButton;
    private GoogleMap mMap;
    private String TAG = "WusAddNewFence";
    private SeekBar radiusSeekBar;
    private TextView currentRadiusTextview;
    /**
     * Static, so when an intent lacks the carSerId extra the value from an earlier instance stays
     * in use for every query and request.
     */
    private static String carSerId;
    /**
     * For edits this starts as the old name so updateAll can find the stored row; the click
     * handler replaces it with the typed name only after the local write, so later lookups use the
     * new name.
     */
    private static String ruleName;
    /**
     * Set only in onMapReady; its position is the fence centre read when saving and placed in the
     * geocode URL.
     */
    Marker centerPoint;
    /**
     * Null until onMapReady runs, which is why the seek bar listener checks it before resizing.
     */
    Circle circle;
    CircleOptions circleOptions;
    /**
     * Static copy of MainActivity's Volley queue, assigned in onCreate before any request is
     * added.
     */
    static RequestQueue queue;
    /**
     * The record built by the last save click; geocode_and_save_cloud reads its radius and
     * coordinates, and for a new fence the geocode reply adds the address and saves it again.
     */
    static VirtualFence newFence;
    /**
     * False means editing an existing fence; it also stays false when the addNewFence extra is
     * missing.
     */
    private Boolean addNewFenceFlag = false;
    /**
     * Server id of the edited fence, copied from the local record in onMapReady and sent as id to
     * fenceUpdate.
     */
    private static String ruleCloudId;
    ProgressDialog progressDialog;
    private ToolFunctions myToolFunctions = new ToolFunctions();
    private InputFilterUtils inputFilterUtils = new InputFilterUtils();
    /**
     * Kept so AlertDialog builders inside Volley callbacks get the activity, since this there
     * would be the anonymous listener.
     */
    Context context = this;

    /**
     * Positions the radius label over the thumb using integer math: width 500 and thumb offset 20
     * give an offset of 460; progress 5 of max 10 gives an increment of 230, so the label x is the
     * seek bar x plus 230 plus 10.
     */
    void setSeekBarValue() {
        //get the seek bar thumb coordinates
        int offset = radiusSeekBar.getWidth() - 2*radiusSeekBar.getThumbOffset();
        int index = radiusSeekBar.getProgress();
        int increment = offset * index / radiusSeekBar.getMax();

        //set the text value
        currentRadiusTextview.setText(String.format("%d", radiusSeekBar.getProgress()));

        //move the label along with the thumb
        currentRadiusTextview.setX(radiusSeekBar.getX() + increment + radiusSeekBar.getThumbOffset()/2);
    }

    /**
     * Nulls the field after dismissing, so a second call from another callback or from onDestroy
     * does nothing.
     */
    private void dismissProgressDialog() {
        if ( this.progressDialog != null && this.progressDialog.isShowing() ) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the window when
        // finish() ends the activity during an upload.
        dismissProgressDialog();
        super.onDestroy();
    }

    /*
        補上fence的地址
    */
    private void geocode_and_save_cloud()
    {
        // No dialog is created while finishing; the requests are still queued, and
        // dismissProgressDialog copes with a null field.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        // Reverse-geocodes the marker position; this request and the POST below are queued
        // together, so either reply may arrive first and the address is stored separately from the
        // server call.
        queue.add(new WusJsonObjectRequest
                (
                        Request.Method.GET,
                        "https://maps.googleapis.com/maps/api/geocode/json?latlng=" +  centerPoint.getPosition().latitude + "," + centerPoint.getPosition().longitude+"&key=YOUR_GOOGLE_MAPS_API_KEY",
                        null,
                        null,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG,response.toString());
                                try {
                                    Log.d(TAG, "server return status " + response.getString("status"));
                                    if (response.getString("status").equals("OK")) {
                                        // Only a status of "OK" stores an address, taken from the
                                        // first result's formatted_address; a new fence has its
                                        // already-saved object saved again with the address.
                                        if (addNewFenceFlag == true) {
                                            newFence.setAddress(response.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
                                            newFence.save();
                                        }
                                        else
                                        {
                                            // For edits the row is found by car and the new
                                            // ruleName, which updateAll has already written; with
                                            // no match the address is dropped.
                                            List<VirtualFence> fences = LitePal.where("carSerId = ? and ruleName = ?", carSerId, ruleName).find(VirtualFence.class);
                                            if (fences.size() > 0)
                                            {
                                                fences.get(0).setAddress(response.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
                                                fences.get(0).save();
                                            }
                                        }
                                        Log.d(TAG, response.getJSONArray("results").getJSONObject(0).getString("formatted_address"));

                                    } else {
                                        Log.d(TAG, "server return not 0 " + response);
                                    }
                                } catch (JSONException err) {
                                    // A reply without the expected keys or results only logs, so
                                    // the fence keeps no address but the upload below still runs.
                                    Log.d(TAG, "parse string as JSONObject error");
                                }

                            }

                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                            }
                        }
                )
        );
        // New fences go to fenceAdd keyed by ser_id; edits go to fenceUpdate keyed by the cloud
        // id.
        if (addNewFenceFlag == true) {
            float _circle_radius;
            // Unit 1 divides the stored seek value by 1.6 before sending, so 5 becomes 3.125; any
            // other unit sends the value unchanged. Adding 0.0f just turns the stored value into a
            // float.
            if (myToolFunctions.getUnit() == 1){
                _circle_radius = newFence.getCircleRadius() + 0.0f;
                _circle_radius = _circle_radius /1.6f;
            }
            else {
                _circle_radius = newFence.getCircleRadius() + 0.0f;
            }

            // Form-style body built by concatenation; only the rule name passes through
            // toURLEncoded, while the coordinates are sent as the strings stored on newFence.
            queue.add(new WusJsonObjectRequest
                    (
                            Request.Method.POST,
                            ToolFunctions.getUrlPrefix() + "fenceAdd",
                            "dev_uid=" + myToolFunctions.getMacAddress() +
                                    "&ser_id=" + carSerId +
                                    "&rule_name=" + myToolFunctions.toURLEncoded(ruleName) +
                                    "&lat=" + newFence.getCenterLat() +
                                    "&long=" + newFence.getCenterLon() +
                                    "&distance=" + _circle_radius,
                            null,
                            new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(TAG,response.toString());
                                    try {
                                        // Only ret "0" finishes the activity; the inner check
                                        // repeats the outer one and only adds a log line.
                                        if (response.getString("ret").equals("0")) {
                                            if (response.getString("ret").equals("0")) {
                                                Log.d(TAG,  "car fence add success");
                                            }
                                            finish();
                                        } else {
                                            Log.d(TAG, "server return not 0 " + response);
                                        }
                                    } catch (JSONException err) {
                                        Log.d(TAG, "parse string as JSONObject error");
                                    }
                                    // Every reply closes the dialog. Only ret 0 leaves the screen;
                                    // a refusal keeps it open for another try. Only a network
                                    // error offers a retry.
                                    dismissProgressDialog();
                                }

                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The dialog is closed first so the retry prompt is not hidden
                                    // behind it; choosing OK reruns the whole method, including a
                                    // fresh geocode request and progress dialog.
                                    dismissProgressDialog();
                                    String mess = getString(R.string.communicate_server_retry_confirm);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(mess);
                                    builder.setCancelable(false);
                                    builder.setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                // Cancel just closes the prompt; the local record
                                                // written before the upload stays as it is.
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }
                                    );
                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    geocode_and_save_cloud();
                                                }
                                            }
                                    );
                                    builder.show();
                                    Log.e(TAG, error.toString());
                                }
                            }
                    )
            );
        }
        else
        {
            float _circle_radius;
            if (myToolFunctions.getUnit() == 1){
                _circle_radius = newFence.getCircleRadius() + 0.0f;
                _circle_radius = _circle_radius /1.6f;
            }
            else {
                _circle_radius = newFence.getCircleRadius() + 0.0f;
            }
            // Same body as fenceAdd except that id carries ruleCloudId, which onMapReady read from
            // the stored fence before any save.
            queue.add(new WusJsonObjectRequest
                    (
                            Request.Method.POST,
                            ToolFunctions.getUrlPrefix() + "fenceUpdate",
                            "dev_uid=" + myToolFunctions.getMacAddress() +
                                    "&id=" + ruleCloudId +
                                    "&rule_name=" + myToolFunctions.toURLEncoded(ruleName) +
                                    "&lat=" + newFence.getCenterLat() +
                                    "&long=" + newFence.getCenterLon() +
                                    "&distance=" + _circle_radius,
                            null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(TAG, response.toString());
                                    try {
                                        Log.d(TAG, "server return status " + response.getString("status"));
                                        if (response.getString("ret").equals("0")) {
                                            if (response.getString("ret").equals("0")) {
                                                Log.d(TAG, "car fence add success");
                                            }
                                            // Finishing on ret "0" returns to the caller with the
                                            // updated local row already saved.
                                            finish();
                                        } else {
                                            Log.d(TAG, "server return not 0 " + response);
                                        }
                                    } catch (JSONException err) {
                                        Log.d(TAG, "parse string as JSONObject error");
                                    }
                                    // Runs after every parsed or unparsed reply, so a refused
                                    // update leaves the screen open with no dialog.
                                    dismissProgressDialog();
                                }

                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Same retry flow as for adding: close the dialog, ask, and on
                                    // OK call geocode_and_save_cloud again.
                                    dismissProgressDialog();
                                    String mess = getString(R.string.communicate_server_retry_confirm);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(mess);
                                    builder.setCancelable(false);
                                    builder.setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }
                                    );
                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    geocode_and_save_cloud();
                                                }
                                            }
                                    );
                                    builder.show();
                                    Log.e(TAG, error.toString());

                                }
                            }
                    )
            );

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The queue must be assigned before any save, because geocode_and_save_cloud adds requests
        // to it directly.
        queue = MainActivity.queue;

        setContentView(R.layout.add_new_fence_layout);

        Intent intent = getIntent();
        if(intent.hasExtra("carSerId")) {
            carSerId = intent.getStringExtra("carSerId");
        }

        ruleNameEditText = findViewById(R.id.ruleNameEditText);
        // Applies an InputFilterUtils filter to the name field before any text is set on it.
        inputFilterUtils.setEditTextInhibitInputSpaceChar(ruleNameEditText);
        currentRadiusTextview = findViewById(R.id.currentRadiusTextview);
        radiusSeekBar = findViewById(R.id.radiusSeekBar);

        if(intent.hasExtra("addNewFence")) {
            addNewFenceFlag = intent.getBooleanExtra("addNewFence", false);
        }

        // Edit mode pre-fills the name and radius; circleRadius must be an integer string or
        // parseInt throws. The seek bar listener is registered later, so this setProgress does not
        // try to resize a circle.
        if (addNewFenceFlag == false) { // edit car fence
            ruleName = intent.getStringExtra("fenceRuleName");
            ruleNameEditText.setText(ruleName);
            currentRadiusTextview.setText(intent.getStringExtra("circleRadius"));
            radiusSeekBar.setProgress(Integer.parseInt(intent.getStringExtra("circleRadius")));
        }
        saveFenceRuleButton = findViewById(R.id.saveFenceRuleButton);

        saveFenceRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name shows a warning and saves nothing.
                if (ruleNameEditText.getText().toString().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(R.string.fenceRuleNameEmptyWarn);
                    builder.setCancelable(false);
                    builder.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }
                    );
                    builder.show();
                }
                else { // rule name not empty

                    if (addNewFenceFlag == true) { // new car fence
                        // Blocks a name that this car already uses in the local table; the check
                        // uses the typed text, not ruleName.
                        List<VirtualFence> fences = LitePal.where("carSerId = ? and ruleName = ?", carSerId, ruleNameEditText.getText().toString()).find(VirtualFence.class);
                        if (fences.size() != 0) { // the rule name is already used by this car, show a warning
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setMessage(R.string.fenceRuleNameConflictWarn);
                            builder.setCancelable(false);
                            builder.setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {}
                                    }
                            );
                            builder.show();

                            return;
                        } else {
                            // The radius is stored as the raw seek bar step, not in metres, and
                            // both coordinates are stored as strings.
                            newFence = new VirtualFence();
                            newFence.setCarSerId(carSerId);
                            newFence.setRuleName(ruleNameEditText.getText().toString());
                            newFence.setCircleRadius(radiusSeekBar.getProgress() + 0.0f);
                            newFence.setCenterLat(Double.toString(centerPoint.getPosition().latitude));
                            newFence.setCenterLon(Double.toString(centerPoint.getPosition().longitude));
                            if (addNewFenceFlag) {
                                newFence.save();
                            } else {
                                newFence.updateAll("carSerId = ? and ruleName = ?", carSerId, ruleName);
                            }
                            // Updated after the local write so the geocode callback can find this
                            // fence by its name.
                            ruleName = ruleNameEditText.getText().toString();
                            geocode_and_save_cloud();

                        }
                    }
                    else //edit old car fence
                    {
                        // Builds a fresh object with the edited values; updateAll copies them onto
                        // the stored row that matches the old name.
                        newFence = new VirtualFence();
                        newFence.setCarSerId(carSerId);
                        newFence.setRuleName(ruleNameEditText.getText().toString());
                        newFence.setCircleRadius(radiusSeekBar.getProgress() + 0.0f);
                        newFence.setCenterLat(Double.toString(centerPoint.getPosition().latitude));
                        newFence.setCenterLon(Double.toString(centerPoint.getPosition().longitude));

                        // the old rule name is still in ruleName, so it finds the stored record
                        newFence.updateAll("carSerId = ? and ruleName = ?", carSerId, ruleName);
                        // From here on, both the geocode lookup and fenceUpdate use the new name.
                        ruleName = ruleNameEditText.getText().toString();
                        geocode_and_save_cloud();

                    }

                }
            }
        });

        // Keeps the label, the circle size and the camera in step with the slider.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 1 is pushed back to 1; that setProgress calls this listener again
                // with 1, and the return keeps the zero value from being drawn.
                if(progress < 1) {
                    radiusSeekBar.setProgress(1);
                    return;
                }
                currentRadiusTextview.setText(String.format(Locale.US, "%d", progress));
                // Before the map is ready there is no circle yet; onMapReady draws it.
                if (circle == null) {
                    return;
                }
                // Map circle radii are in metres, so each step is 1000 m in unit 1 and 1600 m in
                // unit 2; progress 3 in unit 2 gives 4800 m. Any other unit leaves the circle size
                // unchanged, but the camera still moves.
                if (myToolFunctions.getUnit() == 1) {
                    circle.setRadius(progress * 1000);
                }
                else if (myToolFunctions.getUnit() == 2) {
                    circle.setRadius(progress * 1600);
                }
                // The camera centres on the circle, wherever a map click moved it, and zooms to
                // fit the new radius.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), getZoomLevel(circle)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The map loads asynchronously; marker and circle exist only after onMapReady runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Pads the radius by half and takes a base-2 log against 500 m: radius 1000 becomes 1500,
     * scale 3, log2 about 1.585, so 16 minus 1.585 truncates to 14. Each doubling of the radius
     * lowers the zoom by one level, and a null circle gives 11.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = 11;
        if (circle != null){
            double radius = circle.getRadius();
            radius = radius + radius / 2;
            double scale = radius / 500;
            zoomLevel =(int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        int circle_radius;
        mMap = googleMap;
        mMap.setOnMapClickListener(this);

        LatLng mark;

        // Edit mode reads the first stored fence with this car and old name; intValue truncates
        // before scaling, so a stored 2.7 in unit 1 draws a 2000 m circle.
        if (addNewFenceFlag == false) {
            List<VirtualFence> fences = LitePal.where("carSerId = ? and ruleName = ?", carSerId, ruleName).find(VirtualFence.class);
            if (myToolFunctions.getUnit() == 1)
                circle_radius = fences.get(0).getCircleRadius().intValue() * 1000;
            else
                circle_radius = fences.get(0).getCircleRadius().intValue() * 1600;

            mark = new LatLng(Double.valueOf(fences.get(0).getCenterLat()), Double.valueOf(fences.get(0).getCenterLon()));
            // Captured here because fenceUpdate needs the server id and the save handler never
            // reads it from the database.
            ruleCloudId = fences.get(0).getRuleCloudId();
        }
        else{ // new fence rule
            // A new fence starts at one seek step in the current unit.
            if (myToolFunctions.getUnit() == 1)
                circle_radius = 1000;
            else
                circle_radius = 1600;

            // The car row is matched by carId against carSerId; if either stored coordinate parses
            // to 0, the fixed coordinates below are used instead.
            List<Car> cars = LitePal.where("carId = ? ", carSerId).find(Car.class);
            if((Double.parseDouble(cars.get(0).getLastLat()) != 0)  && (Double.parseDouble(cars.get(0).getLastLon()) != 0) ){
                mark = new LatLng(Double.parseDouble(cars.get(0).getLastLat()),Double.parseDouble(cars.get(0).getLastLon()));
            }
            else {
                mark = new LatLng(25.03754650, 121.56224400);
            }

        }
        // The home drawable is decoded and used as the marker icon.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.home);

        centerPoint = mMap.addMarker(new MarkerOptions().position(mark).icon(BitmapDescriptorFactory.fromBitmap(b)));
        // circleOptions keeps the initial centre; later clicks move only circle and centerPoint.
        circleOptions = new CircleOptions().center(mark).radius(circle_radius);
        circle = mMap.addCircle(circleOptions);
        // Dotted stroke made of dots separated by 10 px gaps, nearly opaque red, over a
        // translucent green fill.
        int patternPx = 10;
        List<PatternItem> pattern = Arrays.<PatternItem>asList(
                new Dot(), new Gap(patternPx));
        circle.setStrokePattern(pattern);
        circle.setStrokeWidth(5);
        circle.setStrokeColor(Color.argb(240,255,0,0));
        circle.setFillColor(Color.argb(31,0,255,0));
        // The first camera move centres on the starting point and zooms to fit the initial radius.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(circleOptions.getCenter(), getZoomLevel(circle)));
    }

    /**
     * Moves the marker and circle together and leaves the radius and camera as they are; the next
     * slider change recentres the camera on the new position.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        centerPoint.setPosition(latLng);
        circle.setCenter(latLng);
    }
}
