/*
 * Lets the user view and change their own settings for one car, named by the carSerial extra. On
 * create it posts editinfoGet and fills the key, relationship spinner, name and car-name fields
 * from the first entry of the reply's info array, showing administrator controls when
 * USER_IDENTITY is 1. Save copies the form into fields and posts userUpdate, closing the screen on
 * ret 0. Both requests are tagged with this activity, show a non-cancelable progress dialog, and
 * on a network error offer a retry that resends them; onDestroy closes the dialog and cancels
 * tagged requests.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivio.a54iocar.utils.InputFilterUtils;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class WusChangeViewerSettings extends Activity {
    /**
     * Holds this activity so that dialog builders inside anonymous listeners, where this means the
     * listener, can reach it; assigned at the start of onCreate.
     */
    Context context;
    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps a showing progress dialog from staying attached to the
        // activity being destroyed.
        dismissProgressDialog();
        // Pending requests are cancelled, so no reply reaches the closed screen.
        queue.cancelAll(this);
        super.onDestroy();
    }

    /**
     * Does nothing when there is no dialog or it is already hidden, and nulls the field after
     * dismissing so the next request creates a fresh one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    RequestQueue queue;
    ProgressDialog progressDialog;
    TextView carKey;
    Spinner relationshipSpinner;
    EditText myName;
    EditText displayCarName;
    String relationshipText;
    String myNameText;
    String displayCarNameText;
    Button whoCanViewButton;
    Button saveNewCar;
    /**
     * Stays null if the intent has no carSerial extra, and string concatenation then puts the text
     * null into ser_id.
     */
    String carSerial;
    LinearLayout administratorLayout;
    ArrayAdapter<CharSequence> adapter;
    Button theftAlarmSetting;
    private ToolFunctions myToolFunctions = new ToolFunctions();
    private InputFilterUtils inputFilterUtils = new InputFilterUtils();

    /**
     * The reply handler writes into carKey, the spinner, myName, displayCarName and
     * administratorLayout, which onCreate assigns after calling this method, so those fields must
     * be set before a reply is handled.
     */
    private void send_request() {
        WusJsonObjectRequest getEditInfoRequest = new WusJsonObjectRequest(Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "editinfoGet", "dev_uid=" + myToolFunctions.getMacAddress() +
                "&ser_id=" + carSerial, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog closes before parsing, so it goes away on any reply,
                        // including a nonzero ret or malformed JSON.
                        dismissProgressDialog();
                        try {
                            int retValue = response.getInt("ret");
                            if (retValue == 0) {
                                JSONObject editInfo = response.getJSONArray("info").getJSONObject(0);
                                Log.d("WusIOCar", "return value is " + retValue);
                                carKey.setText(editInfo.getString("SERIAL_INFO"));
                                // The server's relationship text is looked up in the spinner
                                // adapter, and the index found is selected.
                                relationshipSpinner.setSelection(adapter.getPosition(editInfo.getString("USER_RELATIONSHIP")));
                                myName.setText(editInfo.getString("USER_NAME"));
                                displayCarName.setText(editInfo.getString("USER_CAR_INFO"));
                                // This is the only place administrator controls change visibility;
                                // nothing in this class hides them again.
                                if (editInfo.getInt("USER_IDENTITY") == 1) {
                                    administratorLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A nonzero ret leaves the form as laid out and is only logged.
                                Log.d("WusIOCar", "something wrong with getEditInfoRequest, cloud return " + retValue);
                            }
                        } catch (JSONException je) {
                            Log.d("WusIOCar", "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cancel closes this screen; OK calls send_request again, which queues a new
                // request and shows a new progress dialog.
                String alertContent = getString(R.string.communicate_server_retry_confirm);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(alertContent);
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        send_request();
                    }
                });
                builder.show();
                dismissProgressDialog();
                Log.d("WusIOCar", error.toString());
            }
        });
        // Tagging with this activity is what lets onDestroy's cancelAll(this) find the request.
        getEditInfoRequest.setTag(this);
        queue.add(getEditInfoRequest);
        if (!(isFinishing())) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(this.getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Sends the values captured by the last Save click, URL-encoded and joined as key=value pairs
     * with &. A retry re-sends those same captured values, not the current field contents.
     */
    private void save_new_config_request() {
        // Only the three text values are URL-encoded; the getMacAddress value and carSerial are
        // appended as they are.
        WusJsonObjectRequest userUpdateRequest = new WusJsonObjectRequest(Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "userUpdate", "relationship=" + myToolFunctions.toURLEncoded(relationshipText) +
                "&name=" + myToolFunctions.toURLEncoded(myNameText) + "&car_info=" + myToolFunctions.toURLEncoded(displayCarNameText) + "&dev_uid=" +
                myToolFunctions.getMacAddress() + "&ser_id=" + carSerial, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        try {
                            int retValue = response.getInt("ret");
                            // ret 0 closes this screen; any other ret keeps it open with the
                            // user's edits and only logs the value.
                            if (retValue == 0) {
                                Log.d("WusIOCar", "return value is " + retValue);
                                finish();
                            } else {
                                Log.d("WusIOCar", "something wrong , cloud return " + retValue);
                            }
                        } catch (JSONException je) {
                            Log.d("WusIOCar", "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cancel only closes the prompt and leaves the user on the form with the edits; OK
                // resends.
                String alertContent = getString(R.string.communicate_server_retry_confirm);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(alertContent);
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        save_new_config_request();
                    }
                });
                builder.show();
                dismissProgressDialog();
                Log.d("WusIOCar", error.toString());
            }
        });
        userUpdateRequest.setTag(this);
        queue.add(userUpdateRequest);
        // The dialog is created after the request is queued and only while the activity is not
        // finishing, so none is attached to a closing window.
        if (!(isFinishing())) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(this.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.change_viewer_settings);
        // The queue must be fetched before send_request, which adds to it right away.
        queue = MainActivity.getQueue();
        Intent passedIntent = getIntent();
        if (passedIntent.hasExtra("carSerial")) {
            carSerial = passedIntent.getStringExtra("carSerial");
        }
        send_request();
        carKey = findViewById(R.id.carKey);
        relationshipSpinner = findViewById(R.id.relationshipSpinner);
        // The adapter's entries come from relationship_with_owner, so the reply's relationship
        // text must match one of them to be selected.
        adapter = ArrayAdapter.createFromResource(
                this, R.array.relationship_with_owner, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(adapter);

        myName = findViewById(R.id.myName);
        // Both editable text fields get the same InputFilterUtils setup.
        inputFilterUtils.setEditTextInhibitInputSpaceChar(myName);
        displayCarName = findViewById(R.id.displayCarName);
        inputFilterUtils.setEditTextInhibitInputSpaceChar(displayCarName);

        administratorLayout = findViewById(R.id.administratorLayout);

        whoCanViewButton = findViewById(R.id.whoCanViewButton);
        whoCanViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(view.getContext(), whoCanView.class);
                // The child screens receive the serial under carSerialId, not carSerial.
                newIntent.putExtra("carSerialId", carSerial);
                startActivity(newIntent);
            }
        });
        theftAlarmSetting = findViewById(R.id.theftAlarmSetting);
        theftAlarmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // theftAlarmSetting.class names the activity class; the Button field of the same
                // name plays no part in this class literal.
                Intent newIntent = new Intent(view.getContext(), theftAlarmSetting.class);
                newIntent.putExtra("carSerialId", carSerial);
                startActivity(newIntent);
            }
        });
        saveNewCar = findViewById(R.id.saveNewCar);
        saveNewCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relationshipText = relationshipSpinner.getSelectedItem().toString();
                myNameText = myName.getText().toString();
                displayCarNameText = displayCarName.getText().toString();
                // Each empty field gets its own long toast, so both warnings can show on one
                // click.
                if (myNameText.length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.name_empty_warning), Toast.LENGTH_LONG).show();
                }
                if (displayCarNameText.length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.car_name_empry_warning), Toast.LENGTH_LONG).show();
                }
                // save_new_config_request reads the three values captured above, so they must be
                // assigned before this call.
                save_new_config_request();
            }
        });
    }
}
