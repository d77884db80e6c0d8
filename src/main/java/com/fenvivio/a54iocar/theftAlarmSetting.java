/*
 * Lets the user read and change a car's theft alarm state, for the car whose serial id arrives in
 * the "carSerialId" intent extra. onCreate sends a "warnFDGet" query. Each of the five buttons
 * stores a status, and a duration in seconds, in setStatus and setDuration; change_current_status
 * then posts them as "warnFDSet". Status 0 is shown as no_theft, 1 as normal, and 2 as a pause
 * with minutes left, in red or green text. Both requests share one progress dialog field and are
 * tagged with this activity, so onDestroy can close the dialog and cancel whatever is still
 * pending.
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
import android.widget.Button;
import android.widget.TextView;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class theftAlarmSetting extends Activity implements View.OnClickListener{
    Button theftAlarmDisabledButton;
    Button theftAlarmNormalButton;
    Button theftAlarmStop30minButton;
    Button theftAlarmStop60minButton;
    Button theftAlarmStop300minButton;
    TextView displayStatus;

    /**
     * Null until onCreate finds the extra; it goes into every request body.
     */
    String currentCarSerialId;
    String TAG = "theftAlarmSetting";

    /**
     * Written by onClick and read again when the "warnFDSet" reply arrives, so the text reflects
     * the latest click at that moment, not a value taken when the request was sent.
     */
    int setStatus = 0;
    /**
     * In seconds, not minutes: 0 for statuses 0 and 1, and 1800, 3600 or 18000 for status 2.
     */
    int setDuration = 0;

    private ToolFunctions myToolFunctions = new ToolFunctions();
    /**
     * Read from MainActivity.queue when this object is constructed, before onCreate runs.
     */
    RequestQueue queue = MainActivity.queue;
    /**
     * Kept so the anonymous listeners can build dialogs on this activity; inside them, this would
     * refer to the listener.
     */
    Context context = this;

    ProgressDialog progressDialog;

    /**
     * Clearing the field makes repeated calls do nothing, so the reply handlers and onDestroy can
     * both call it.
     */
    private void dismissProgressDialog(){
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Closes any open progress dialog so it does not outlive this window, and cancels pending
     * requests so no reply reaches it.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        queue.cancelAll(this);
        super.onDestroy();
    }

    /**
     * Asks the server for the current state and shows it. The body carries the device id from
     * getMacAddress and the car's serial id. A retry from the error prompt calls this method
     * again, which queues a new request and shows a new dialog.
     */
    private void get_current_status(){
        WusJsonObjectRequest theftAlarmStatusCheckRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"warnFDGet",
                "dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+currentCarSerialId,
                null,
                new Response.Listener<JSONObject>() {
                     @Override
                     public void onResponse(JSONObject response) {
                            try{
                                int retValue = response.getInt("ret");
                                if(retValue==0){
                                    Log.d(TAG,"return value is " + retValue);
                                    // Values other than 0, 1 and 2 fall through every branch and
                                    // leave the text as it was.
                                    int status = response.getInt("status");
                                    if (status ==0){
                                        displayStatus.setText(R.string.no_theft);
                                        displayStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                                    } else if (status ==1){
                                        displayStatus.setText(R.string.normal);
                                        displayStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                                    } else if (status == 2){
                                        //status is (stop theft alarm)
                                        //need to convert "due_time" to absolute time, then calculate left minutes
                                        String stopTime = response.getString("due_time");
                                        // The due time is a fixed-format string. Locale.US keeps
                                        // the parse independent of the phone's language, and the
                                        // zone is set explicitly so the phone's own zone is not
                                        // applied.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
                                        format.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                                        Date stopDate = format.parse(stopTime);
                                        Date curDate = new Date(System.currentTimeMillis());

                                        // If the due time has already passed, the text is left
                                        // unchanged.
                                        if (stopDate.after(curDate)){
                                            // The millisecond gap is cut to whole minutes by
                                            // integer division. A due time of 10:30:00 and a
                                            // current time of 10:00:30 give 1,770,000 ms, which
                                            // yields 29, not 29.5 or 30.
                                            int minuteLeft = (int)(stopDate.getTime()-curDate.getTime())/(60 * 1000);

                                            String combineString;
                                            String formatString;
                                            formatString = getResources().getString(R.string.recover_theft_left_time);
                                            // The resource string is a format pattern that takes
                                            // the minute count.
                                            combineString = String.format(formatString,minuteLeft);

                                            displayStatus.setText(combineString);
                                            displayStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                                        }
                                    }
                                }else {
                                    // A non-zero ret clears the status text rather than leaving an
                                    // old value.
                                    displayStatus.setText("");
                                    Log.d(TAG,"something wrong , cloud return "+retValue);
                                }
                            }catch(JSONException | ParseException je){
                                Log.d(TAG,"parse string as JSONObject error"+Response.error(new ParseError(je)));
                            }
                        dismissProgressDialog();
                        }
                    },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        final String alert_string=getString(R.string.communicate_server_retry_confirm);
                        // Unlike the set request's prompt, Cancel here closes the whole screen,
                        // and OK sends the query again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(alert_string);
                        builder.setCancelable(false);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // if don't retry , close this screen
                                finish();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // if OK , query the status again
                                get_current_status();
                            }
                        });

                        builder.show();
                        Log.d(TAG,error.toString());
                    }
                });
        // This tag is what queue.cancelAll(this) in onDestroy matches.
        theftAlarmStatusCheckRequest.setTag(this);
        queue.add(theftAlarmStatusCheckRequest);
        // The dialog is created after queueing. Volley delivers replies on the main thread, so the
        // dialog exists before either listener can dismiss it. It is skipped when the activity is
        // already finishing.
        if(!isFinishing()){
            progressDialog=new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Sends setStatus and setDuration as they are at call time. The reply handler decides what to
     * show from the same fields, not from the reply.
     */
    private void change_current_status(){
        // For the 30-minute button the body ends with "&status=2&duration=1800".
        String postfix="dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+currentCarSerialId+"&status="+setStatus+"&duration="+setDuration;
         WusJsonObjectRequest theftAlarmSetRequest = new WusJsonObjectRequest(
            Request.Method.POST,
            ToolFunctions.getUrlPrefix()+"warnFDSet",
            postfix,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        int retValue = response.getInt("ret");
                        if(retValue==0){
                            Log.d(TAG,"return value is " + retValue);

                            // Only ret is read from the reply; the text comes from the values this
                            // screen sent.
                            if (setStatus == 0){
                                displayStatus.setText(R.string.no_theft);
                                displayStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                            } else if (setStatus ==1){
                                displayStatus.setText(R.string.normal);
                                displayStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                            } else if (setStatus == 2){
                                //need to change set_time (seconds) to minutes,
                                String combineString;
                                String formatString;
                                formatString = getResources().getString(R.string.recover_theft_left_time);
                                // Converts seconds to minutes: 1800 shows 30, 3600 shows 60, 18000
                                // shows 300. This is the full pause length, not the time left.
                                combineString = String.format(formatString,setDuration/60);

                                displayStatus.setText(combineString);
                                displayStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                            }
                        }
                        else {
                            // As with the query, a non-zero ret blanks the text.
                            displayStatus.setText("");
                            Log.d(TAG,"something wrong , cloud return "+retValue);
                        }
                    }catch(JSONException je){
                        Log.d(TAG,"parse string as JSONObject error"+Response.error(new ParseError(je)));
                    }
                    dismissProgressDialog();
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        final String alert_string=getString(R.string.communicate_server_retry_confirm);

                        // Unlike the query's prompt, Cancel here leaves the screen open, and OK
                        // sends the same setting again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(alert_string);
                        builder.setCancelable(false);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // if don't retry , do nothing
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // if OK , send the setting again
                                change_current_status();
                            }
                        });
                        builder.show();
                        Log.d(TAG,error.toString());
                    }
                });

            theftAlarmSetRequest.setTag(this);
            queue.add(theftAlarmSetRequest);
            // Same order as the query: queue first, then the dialog, which is skipped if the
            // activity is finishing.
            if(!isFinishing()){
                progressDialog=new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setMessage(getString(R.string.uploading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theft_alarm_setting);

        theftAlarmDisabledButton = (Button)findViewById(R.id.theft_alarm_stop);
        theftAlarmNormalButton = (Button)findViewById(R.id.theft_alarm_normal);
        theftAlarmStop30minButton = (Button)findViewById(R.id.theft_alarm_30min);
        theftAlarmStop60minButton = (Button)findViewById(R.id.theft_alarm_60min);
        theftAlarmStop300minButton = (Button)findViewById(R.id.theft_alarm_300min);
        displayStatus = (TextView)findViewById(R.id.displayStatus);

        Intent intent = getIntent();
        // Without the extra no status query is made, but the buttons are still wired below.
        if(intent.hasExtra("carSerialId")){
            currentCarSerialId = intent.getStringExtra("carSerialId");
            get_current_status();
        }
        theftAlarmNormalButton.setOnClickListener(this);
        theftAlarmDisabledButton.setOnClickListener(this);
        theftAlarmStop30minButton.setOnClickListener(this);
        theftAlarmStop60minButton.setOnClickListener(this);
        theftAlarmStop300minButton.setOnClickListener(this);
    }

    /**
     * Maps the pressed button to a status and a duration, then sends them; each click sends one
     * request.
     */
    @Override
    public void onClick(View v){
        switch (v.getId())
        {
            case R.id.theft_alarm_stop:
                setStatus = 0;
                setDuration = 0;
                break;
            case R.id.theft_alarm_normal:
                setStatus = 1;
                setDuration = 0;
                break;
            case R.id.theft_alarm_30min:
                setStatus = 2;
                setDuration = 1800;//1800 seconds or 30 minutes;
                break;
            case R.id.theft_alarm_60min:
                setStatus = 2;
                setDuration = 3600;//3600 seconds or 60 minutes;
                break;
            case R.id.theft_alarm_300min:
                setStatus = 2;
                setDuration = 18000;// 18000 seconds or 300 minutes;
                break;
            // An id not listed keeps the previous setStatus and setDuration, and the call below
            // sends those again.
            default:
                break;
        }
        change_current_status();
    }
}
