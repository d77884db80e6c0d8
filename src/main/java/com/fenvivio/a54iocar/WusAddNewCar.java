/*
 * Registers the user against a car whose serial, cloud id and identity arrive as intent extras,
 * then saves that car locally. onCreate reads the extras, fills the relationship spinner and wires
 * the save button. The click handler checks the two text fields and calls save_new_car_request.
 * That method posts a form through the queue taken from MainActivity and shows a progress dialog
 * that cannot be cancelled. A zero "ret" reply writes or updates the local Car row and hands the
 * cloud id back to the caller, while a network error offers a retry; onDestroy dismisses the
 * dialog and cancels this activity's requests.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.InputFilterUtils;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class WusAddNewCar extends Activity {
    String TAG = "WusAddNewCar";
    TextView carKey;
    Button saveNewCar;
    EditText myName;
    EditText displayCarName;
    /**
     * These three values are captured from the widgets at click time, so a retry from the error
     * dialog resends the same values without rereading the form.
     */
    String relationshipText;
    String myNameText;
    String displayCarNameText;
    Spinner relationshipSpinner;
    private ToolFunctions myToolFunctions = new ToolFunctions();
    private InputFilterUtils inputFilterUtils = new InputFilterUtils();

    /**
     * The car fields are set only when the launching intent carries "carSerialNumber"; otherwise
     * they stay null.
     */
    String carSerial;
    RequestQueue queue;
    String carCloudId;
    String carIdentify;
    /**
     * Anonymous listeners cannot use this for the activity, so this reference is what builds the
     * error dialog inside them.
     */
    private Context context = this;

    /**
     * Holds the dialog shown while a request is in flight, or null when none is showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onDestroy() {
        // Any open progress dialog is dismissed before destruction, so it does not outlive the
        // activity's window, and a pending request is cancelled, so no reply reaches it.
        dismissProgressDialog();
        // Removes every queued or running request tagged with this activity (see setTag below), so
        // no listener runs after destruction.
        queue.cancelAll(this);
        super.onDestroy();
    }

    /**
     * Dismisses and forgets the dialog only while it is showing; when there is none this does
     * nothing, so both reply paths and onDestroy may call it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //save the new added car request
    private void save_new_car_request() {
        // The typed values are URL-encoded into the form body.
        WusJsonObjectRequest carAccreditRequest = new WusJsonObjectRequest(Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "userAdd" , "relationship=" + myToolFunctions.toURLEncoded(relationshipText) +
                "&name=" + myToolFunctions.toURLEncoded(myNameText) +
                "&car_info=" + myToolFunctions.toURLEncoded(displayCarNameText) +
                "&dev_uid=" + myToolFunctions.getMacAddress() +
                "&dev_type=0" +
                "&ser_id=" + carCloudId +
                "&identity=" + carIdentify +
                "&ser_info=" + carSerial +
                "&push_uid=" + myToolFunctions.getPushUID(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        try {
                            // A reply without an int "ret" throws JSONException, which is caught
                            // below and only logged, leaving the form open.
                            int returnVaue = response.getInt("ret");
                            if (returnVaue == 0) {
                                Log.d("WusIOCar", "return value is " + returnVaue);
                                //if the value is 0  it means the server has save successfully
                                //save to local database
                                List<Car> cars = LitePal.where("carId = ?",
                                        carCloudId).limit(1).find(Car.class);
                                Car tempCar;
                                if (cars.size() == 0){
                                    tempCar = new Car();
                                } else{
                                    tempCar = cars.get(0);
                                }
                                tempCar.setRelationship(relationshipText);
                                tempCar.setMyName(myNameText);
                                tempCar.setDisplayCarName(displayCarNameText);
                                tempCar.setCarId(Integer.parseInt(carCloudId));
                                // Only the identity string "1" marks the user as admin; any other
                                // value stores false.
                                tempCar.setAdmin(carIdentify.equals("1"));
                                tempCar.setCarDevId(carSerial);
                                tempCar.save();

                                //pass the new car id back to the previous activity
                                Intent intent = new Intent();
                                // The caller receives the cloud id as an int under "newCarId" with
                                // RESULT_OK.
                                intent.putExtra("newCarId", Integer.parseInt(carCloudId));
                                setResult(Activity.RESULT_OK,intent);
                                // The activity closes only on success; a non-zero "ret" just logs,
                                // leaving the user on the form with the dialog already gone.
                                finish();
                            } else {
                                //there are something wrong in the server side
                                Log.d("WusIOCar", "something wrong , cloud return " + returnVaue);
                            }
                        } catch (JSONException je) {
                            //something wrong in the data return
                            Log.d("WusIOCar", "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is dismissed before the alert is built, so the two
                        // are never shown together.
                        dismissProgressDialog();
                        String fetchUserCarSubmitFailedWarning = getString(R.string.communicate_server_retry_confirm);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(fetchUserCarSubmitFailedWarning);
                        alertDialog.setCancelable(false);
                        // Cancel only closes the alert; the form stays open for editing or another
                        // save.
                        alertDialog.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener()  {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Each retry builds a new request from the stored fields and shows
                                // a fresh progress dialog; a repeated failure brings the alert
                                // back again.
                                save_new_car_request();
                            }
                        });
                        alertDialog.show();
                        Log.d(TAG,error.toString());
                    }
                });
        // The tag ties the request to this activity, so cancelAll in onDestroy can find it.
        carAccreditRequest.setTag(this);
        queue.add(carAccreditRequest);
        // The request is queued first, and the dialog is shown only if the activity is not already
        // finishing, so it is not attached to a closing window.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_car_to_list);

        // Requests go through the queue obtained from MainActivity rather than one created here.
        queue = MainActivity.getQueue();

        carKey = (TextView)findViewById(R.id.carKey);

        Intent intent = getIntent();
        // All three car extras are read together, but only the presence of the serial is checked.
        if (intent.hasExtra("carSerialNumber")){
            carSerial = intent.getStringExtra("carSerialNumber");
            carKey.setText(carSerial);
            carCloudId = intent.getStringExtra("carCloudId");
            carIdentify = intent.getStringExtra("carIdentify");
        }

        //init the data for spinner
        relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
        ArrayAdapter<CharSequence> relationshipAdapter = ArrayAdapter.createFromResource(this,
                R.array.relationship_with_owner,
                android.R.layout.simple_spinner_item);
        relationshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(relationshipAdapter);

        myName = (EditText)findViewById(R.id.myName);
        // The same space-blocking filter is applied to both text fields.
        inputFilterUtils.setEditTextInhibitInputSpaceChar(myName);
        displayCarName = (EditText)findViewById(R.id.displayCarName);
        inputFilterUtils.setEditTextInhibitInputSpaceChar(displayCarName);

        saveNewCar = (Button)findViewById(R.id.saveNewCar);
        saveNewCar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is checked before the car name, so each click shows at most one
                        // warning, and a request is sent only when both are non-empty.
                        relationshipText = relationshipSpinner.getSelectedItem().toString();
                        myNameText = myName.getText().toString();
                        displayCarNameText = displayCarName.getText().toString();
                        if (myNameText.length() == 0){
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.name_empty_warning), Toast.LENGTH_LONG).show();
                        } else if (displayCarNameText.length() == 0){
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.car_name_empry_warning), Toast.LENGTH_LONG).show();
                        } else {
                            save_new_car_request();
                        }
                    }
                }
        );
    }

}
