/*
 * Lists the users allowed to view one car, identified by the "carSerialId" intent extra. onCreate
 * builds an empty list, hands it to a WusWhoCanViewRecycler, then posts "caruserShow". A reply
 * with ret 0 appends one WhoCanViewItem per user_list entry and tells the adapter to redraw. The
 * adapter deletes rows from that same list through the same queue, and its requests are tagged
 * with this activity, so onDestroy cancels both kinds of request and closes both progress dialogs.
 * A network error offers a retry or closes the screen.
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

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class whoCanView extends Activity{

    String currentCarSerialId;
    String TAG = "WusWhoCanView activity";

    /**
     * Shared with mAdapter by reference: this class only appends to it, and the adapter removes
     * rows after a successful delete.
     */
    List<WhoCanViewItem> rv_list;
    RecyclerView recyclerView;
    WusWhoCanViewRecycler mAdapter;

    private ToolFunctions myToolFunctions = new ToolFunctions();
    RequestQueue queue = MainActivity.queue;
    /**
     * Lets the anonymous listeners build dialogs on this activity.
     */
    Context context = this;

    ProgressDialog progressDialog;

    private void dismissProgressDialog(){
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Also closes the adapter's delete dialog. mAdapter is always assigned in onCreate before this
     * can run. Pending requests, the adapter's too, are cancelled so no reply reaches this screen.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        mAdapter.dismissProgressDialog();
        queue.cancelAll(this);
        super.onDestroy();
    }
    /**
     * The body carries the device id from getMacAddress and the car's serial id. Items are
     * appended, so each successful reply adds to whatever the list already holds.
     */
    private void get_viewer_list() {
            WusJsonObjectRequest whoCanViewRequest = new WusJsonObjectRequest(
                    Request.Method.POST,
                    ToolFunctions.getUrlPrefix()+"caruserShow",
                    "dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+currentCarSerialId,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                int retValue = response.getInt("ret");
                                if(retValue==0){
                                    Log.d(TAG,"return value is " + retValue);
                                    // Each entry must have the string fields USER_NAME and
                                    // USER_DEV_UID. A missing one throws and jumps to the catch,
                                    // which skips the remaining entries and the refresh.
                                    JSONArray rawArray = response.getJSONArray("user_list");
                                    for(int i=0; i<rawArray.length();i++){
                                        // Each item carries this screen's serial id along with the
                                        // user's name and device id.
                                        rv_list.add(new WhoCanViewItem(rawArray.getJSONObject(i).getString("USER_NAME"),rawArray.getJSONObject(i).getString("USER_DEV_UID"),currentCarSerialId));
                                    }
                                    // notifyDataSetChanged is used because any number of rows may
                                    // have been added at once.
                                    mAdapter.notifyDataSetChanged();
                                }else {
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
                            // The progress dialog closes before the retry prompt appears. Cancel
                            // closes the screen, and OK loads the list again.
                            dismissProgressDialog();
                            final String alert_string=getString(R.string.communicate_server_retry_confirm);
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
                                    // if OK , load the viewer list again
                                    get_viewer_list();
                                }
                            });

                            builder.show();
                            Log.d(TAG,error.toString());
                        }
                    });
            // The adapter tags its delete requests with the same activity, since it was built with
            // this activity as its context, so one cancelAll covers both.
            whoCanViewRequest.setTag(this);
            queue.add(whoCanViewRequest);
            // The request is queued first, then the dialog is shown; the dialog is skipped if the
            // activity is already finishing.
            if(!isFinishing()){
                progressDialog=new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.who_can_view);

        recyclerView = (RecyclerView) findViewById(R.id.whoCanViewRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before get_viewer_list is called, because that request's reply
        // handler notifies mAdapter.
        rv_list = new ArrayList<>();
        mAdapter = new WusWhoCanViewRecycler(rv_list,this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Intent intent = getIntent();
        // Without the extra no request is sent and the list stays empty.
        if(intent.hasExtra("carSerialId")){
            currentCarSerialId = intent.getStringExtra("carSerialId");
            get_viewer_list();
        }
    }
}
