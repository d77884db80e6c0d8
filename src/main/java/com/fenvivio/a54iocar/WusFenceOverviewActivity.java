/*
 * Shows the virtual fences stored for one car, chosen by the "carSerId" intent extra, and keeps
 * that list in step with the server. onCreate loads the car's fences from the LitePal database
 * into a list that is shared with a RecyclerView adapter. Each onResume refills that list and
 * calls refreshFenceList. refreshFenceList posts to the server, updates or inserts local fences
 * from the reply, deletes local ones the reply no longer lists, and binds a new adapter. A
 * progress dialog stays up while a request is pending, and a cover view is sized by whether any
 * fences exist.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.VirtualFence;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class WusFenceOverviewActivity extends Activity implements View.OnClickListener {

    private RecyclerView carFencesRecyclerView;
    private WusCarFencesRecycler mAdapter;
    /**
     * List shown by the adapter. onResume and refreshFenceList change this one instance in place,
     * so any adapter holding it sees the changes once it is notified.
     */
    private List<VirtualFence> targetCarFences;
    private LinearLayout carFenceOverviewCover;
    private String carSerId;
    RequestQueue queue;
    /**
     * Lets the anonymous Volley listeners reach the activity, because inside them `this` is the
     * listener.
     */
    Context context = this;

    private ToolFunctions myToolFunctions;
    String      TAG                           = "WusFenceOverviewActivity";
    ProgressDialog                  progressDialog;
    /**
     * Clears the field only when the dialog is showing. A dialog that was created but never shown
     * stays referenced.
     */
    private void dismissProgressDialog() {
        if ( progressDialog != null ) {
            if ( progressDialog.isShowing() ) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        // The adapter keeps its own progress dialog, which must be closed as well before the
        // activity goes away.
        mAdapter.dismissProgressDialog();
        super.onDestroy();
    }
    void refreshFenceList(){
        String urlFenceList = ToolFunctions.getUrlPrefix() + "fencelistShow";
        // Form-encoded body that sends the device MAC address and this car's serial.
        String bodyFenceList = "dev_uid=" + myToolFunctions.getMacAddress() + "&ser_id=" + carSerId;

        WusJsonObjectRequest volleyRequest = new WusJsonObjectRequest(Request.Method.POST, urlFenceList, bodyFenceList, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        try {
                            int ret = response.getInt("ret");
                            // On any non-zero ret the method logs and returns, so the list, the
                            // database and the cover stay as they were.
                            if (ret != 0) {
                                Log.d("WusIOCar" , "something wrong , cloud return " + response.toString());
                                return;
                            }
                            JSONArray fenceInfoJson = response.getJSONArray("fence_info_list");

                            // With fences present the cover collapses to zero height. With none it
                            // fills the parent.
                            if ( fenceInfoJson.length() != 0 ){
                                ViewGroup.LayoutParams layoutParams = carFenceOverviewCover.getLayoutParams();
                                layoutParams.height = 0;
                                carFenceOverviewCover.setLayoutParams(layoutParams);
                            }
                            else{
                                ViewGroup.LayoutParams layoutParams = carFenceOverviewCover.getLayoutParams();
                                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                                carFenceOverviewCover.setLayoutParams(layoutParams);
                            }

                            // Update existing local fences from the cloud list, or add the missing ones
                            for (int i = 0; i < fenceInfoJson.length(); i++)
                            {
                                Log.d("WusIOCar" , "return value is " + ret);
                                Double circleRadius;
                                Double centerLat = fenceInfoJson.getJSONObject(i).getDouble("CEN_LAT");
                                Double centerLon = fenceInfoJson.getJSONObject(i).getDouble("CEN_LONG");
                                // Unit 1 always scales the distance by 1.60, so 2 becomes 3.2.
                                if (myToolFunctions.getUnit() == 1) {
                                    circleRadius = fenceInfoJson.getJSONObject(i).getDouble("DISTANCE") * 1.60;
                                } else {
                                    circleRadius = fenceInfoJson.getJSONObject(i).getDouble("DISTANCE") ;
                                    // intValue truncates, so the difference is non-zero only for a
                                    // fractional distance. For example, 2.5 becomes 4.0, while 3.0
                                    // stays 3.0.
                                    if (circleRadius.intValue() - circleRadius != 0.0 ) {
                                        circleRadius = fenceInfoJson.getJSONObject(i).getDouble("DISTANCE") * 1.60 ;
                                    }
                                }
                                int cloudId = fenceInfoJson.getJSONObject(i).getInt("ID");
                                String ruleName = fenceInfoJson.getJSONObject(i).getString("RULE_NAME");
                                int cloudCarSerId = fenceInfoJson.getJSONObject(i).getInt("SER_ID");
                                int j;
                                // Linear search for the local fence whose stored cloud ID, parsed
                                // as an int, equals this entry's ID.
                                for ( j = 0 ; j < targetCarFences.size() ; ++j ){
                                    if ( cloudId == Integer.parseInt(targetCarFences.get(j).getRuleCloudId())){
                                        targetCarFences.get(j).setCenterLat(centerLat.toString());
                                        targetCarFences.get(j).setCenterLon(centerLon.toString());
                                        targetCarFences.get(j).setCircleRadius(circleRadius.floatValue());
                                        targetCarFences.get(j).setRuleName(ruleName);
                                        // An updated fence takes the server's SER_ID, while a
                                        // newly inserted fence takes this activity's carSerId.
                                        targetCarFences.get(j).setCarSerId(String.valueOf(cloudCarSerId));
                                        targetCarFences.get(j).save();
                                        break;
                                    }

                                }
                                // j reaches the list size only when the search ran out without a
                                // break, meaning no local fence has this cloud ID.
                                if ( j == targetCarFences.size() ){

                                    final VirtualFence newVirtualFence = new VirtualFence();
                                    newVirtualFence.setCarSerId(carSerId);
                                    newVirtualFence.setRuleName(ruleName);
                                    newVirtualFence.setCircleRadius(circleRadius.floatValue());
                                    newVirtualFence.setCenterLat(centerLat.toString());
                                    newVirtualFence.setCenterLon(centerLon.toString());
                                    newVirtualFence.setRuleCloudId(String.valueOf(cloudId));
                                    newVirtualFence.save();

                                    targetCarFences.add(newVirtualFence);
                                    // j equals the old size here, which is the index of the fence
                                    // just appended.
                                    mAdapter.notifyItemInserted(j);
                                }
                            }

                            // Remove local fences that no longer exist in the cloud
                            {
                                // Second pass: a local fence whose cloud ID is missing from the
                                // reply is deleted from the database and from the list. An empty
                                // reply therefore removes every fence of this car.
                                for (int i = 0; i < targetCarFences.size(); i++)
                                {

                                    int j;
                                    for ( j = 0 ; j < fenceInfoJson.length(); j++){
                                        Log.d(TAG , "left is " + Integer.parseInt(targetCarFences.get(i).getRuleCloudId()) + " right is " + fenceInfoJson.getJSONObject(j).getInt("ID"));
                                        if ( Integer.parseInt(targetCarFences.get(i).getRuleCloudId()) == fenceInfoJson.getJSONObject(j).getInt("ID") )
                                        {
                                            break;
                                        }
                                    }

                                    if ( j == fenceInfoJson.length() ){
                                        targetCarFences.get(i).delete();
                                        targetCarFences.remove(i);
                                        mAdapter.notifyItemRemoved(i);
                                        // Stepping i back re-checks the element that shifted into
                                        // slot i. With three fences, removing index 1 moves the
                                        // old index 2 to index 1, and that fence is examined next.
                                        --i;
                                    }
                                }
                            }

                            // A fresh adapter is bound to the merged list.
                            mAdapter  = new WusCarFencesRecycler(targetCarFences , carFencesRecyclerView.getContext());
                            carFencesRecyclerView.setAdapter(mAdapter);

                        } catch(JSONException e){
                            // Parse failures are only logged. The spinner was already dismissed at
                            // the start of onResponse.
                            Log.d("WusIOCar", "parse string as JSONObject error" + Response.error(new ParseError(e)));
                        }
                    }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error a non-cancelable dialog offers two choices: Cancel closes
                // this screen, and OK calls refreshFenceList again, which queues a new request and
                // shows a new spinner.
                String msg = getString(R.string.communicate_server_retry_confirm);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshFenceList();
                    }
                });
                builder.show();
                dismissProgressDialog();
                Log.d(TAG, error.toString());
            }
        }
        );

        // The request goes on the queue shared from MainActivity. Its reply arrives later on the
        // main thread, after the spinner below is already shown.
        queue.add(volleyRequest);
        // A progress dialog is not shown on an activity that is already finishing.
        if ( !(this.isFinishing()) ) {
            // A spinner still up for an earlier request goes first, so the field holds the only
            // one.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads this car's fences from the local database into the shown list on every resume,
        // then merges the cloud list into them.
        targetCarFences.clear();
        // The same list instance is refilled rather than replaced, so the adapter's reference
        // stays valid for notifyDataSetChanged.
        targetCarFences.addAll(LitePal.where("carSerId = ?",  carSerId).find(VirtualFence.class));
        mAdapter.notifyDataSetChanged();
        // onResume also follows onCreate, so the first display and every return to this screen,
        // such as after adding a fence, both trigger a server refresh.
        refreshFenceList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper and the shared request queue are set before anything else in onCreate.
        myToolFunctions = new ToolFunctions();
        queue = MainActivity.getQueue();
        super.onCreate(savedInstanceState);

        Intent i = this.getIntent();
        // The layout, the list and the adapter are created only when the intent carries carSerId.
        if ( i.hasExtra("carSerId")) {
            carSerId = i.getStringExtra("carSerId");
            targetCarFences = LitePal.where("carSerId = ?",  carSerId ).find(VirtualFence.class);
            setContentView(R.layout.car_fence_overview);
            carFenceOverviewCover = findViewById(R.id.carFenceOverviewCover);
            // The cover keeps its layout height unless stored fences already exist, in which case
            // it is collapsed at once.
            if ( targetCarFences.size() > 0 ) {
                ViewGroup.LayoutParams layoutParams = carFenceOverviewCover.getLayoutParams();
                layoutParams.height = 0;
                carFenceOverviewCover.setLayoutParams(layoutParams);
            }

            Button addNewFenceButton = findViewById(R.id.addNewFenceButton);
            addNewFenceButton.setOnClickListener(this);

            carFencesRecyclerView = findViewById(R.id.carFenceOverviewRecycler);
            carFencesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter receives the same list object that onResume and refreshFenceList later
            // change in place.
            mAdapter = new WusCarFencesRecycler(targetCarFences, this);
            carFencesRecyclerView.setAdapter(mAdapter);
            carFencesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    @Override
    public void onClick( View v ){
        switch ( v.getId() ){
            case R.id.addNewFenceButton:
                // New fences can be added only while fewer than five are listed. At five or more
                // the click does nothing.
                if ( targetCarFences.size() < 5 )
                {
                    Intent addNewfenceIntent = new Intent(this, WusAddNewFence.class);
                    addNewfenceIntent.putExtra("carSerId", carSerId);
                    // Opens WusAddNewFence with this car's serial and the addNewFence flag set to
                    // true.
                    addNewfenceIntent.putExtra("addNewFence", true);
                    startActivity(addNewfenceIntent);
                }
                break;
            default:
                break;
        }
    }

}
