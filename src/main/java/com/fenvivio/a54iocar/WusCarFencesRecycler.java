/*
 * Shows the fences of one car as rows and lets the user edit or delete each one. Rows are bound
 * straight from fence_list. One click handler per row either opens the editor or, after a confirm
 * dialog, calls removeAt. removeAt posts a delete through MainActivity's Volley queue and shows a
 * progress dialog while the call runs. The reply callbacks run on the main thread: they change
 * fence_list, notify the adapter and close the dialog through dismissProgressDialog. A network
 * error offers a retry that runs removeAt again for the same position.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the fence list of one car, owned by WusFenceOverviewActivity. Tapping a row opens
 * WusAddNewFence to edit that fence; its delete button removes the fence from the cloud, and on
 * ret 0 from the list and the local database.
 */
public class WusCarFencesRecycler extends RecyclerView.Adapter<WusCarFencesRecycler.ViewHolder> {
    /**
     * Held by reference, not copied, so the removal in removeAt also changes the list the caller
     * passed in.
     */
    private List<VirtualFence> fence_list;
    private Context context;
    private ToolFunctions myToolFunctions;
    private String TAG = "WusCarFencesRecycler";
    /**
     * Read from the static MainActivity.queue when the adapter is built, so that queue must
     * already exist or queue.add in removeAt throws.
     */
    private RequestQueue queue;
    /**
     * Only one progress dialog is tracked. removeAt sets it and dismissProgressDialog clears it.
     */
    ProgressDialog progressDialog;

    /**
     * The context must be an Activity, because removeAt casts it to one.
     */
    WusCarFencesRecycler(List<VirtualFence> fence_list, Context context) {
        this.fence_list = fence_list;
        this.queue = MainActivity.queue;
        this.context = context;
        this.myToolFunctions = new ToolFunctions();
    }

    /**
     * Dismisses the dialog only if it is up, then drops the reference. Both reply paths call this,
     * and a second call does nothing.
     */
    void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fence_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        VirtualFence fence = fence_list.get(i);
        viewHolder.fenceName.setText(fence.getRuleName());
        // The radius is kept in slider steps, as WusAddNewFence shows it.
        viewHolder.fenceRadius.setText(String.valueOf(Math.round(fence.getCircleRadius())));
        viewHolder.fenceAddress.setText(fence.getAddress());
    }

    @Override
    public int getItemCount() {
        return fence_list.size();
    }

    /**
     * One row. The row view and its delete button share this listener and are told apart by view
     * id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView fenceName;
        private TextView fenceRadius;
        private TextView fenceAddress;

        ViewHolder(View view) {
            super(view);
            fenceName = (TextView) view.findViewById(R.id.fenceRuleName);
            fenceRadius = (TextView) view.findViewById(R.id.fenceRadius);
            fenceAddress = (TextView) view.findViewById(R.id.fenceAddress);
            ImageButton deleteFenceButton = (ImageButton) view.findViewById(R.id.fenceDeleteButton);
            deleteFenceButton.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Any click that is not from the delete button came from the row itself.
            switch (view.getId()) {
                case R.id.fenceDeleteButton:
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(context.getString(R.string.confirm_before_delete_fence));
                    builder.setCancelable(false);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter position is read when OK is pressed, not when the dialog
                            // was opened.
                            removeAt(getAdapterPosition());
                        }
                    });
                    builder.show();
                    break;
                default:
                    // A tap on the row edits the fence; WusAddNewFence finds it by car and name
                    // and parses the radius as a whole number.
                    VirtualFence fence = fence_list.get(getAdapterPosition());
                    Intent editFenceIntent = new Intent(context, WusAddNewFence.class);
                    editFenceIntent.putExtra("carSerId", fence.getCarSerId());
                    editFenceIntent.putExtra("fenceRuleName", fence.getRuleName());
                    // A stored radius of 12.6 is sent as "13", matching the rounded value the row
                    // shows.
                    editFenceIntent.putExtra("circleRadius", String.valueOf(Math.round(fence.getCircleRadius())));
                    editFenceIntent.putExtra("addNewFence", false);
                    context.startActivity(editFenceIntent);
                    break;
            }
        }
    }

    /**
     * Sends fenceDel with the fence's cloud id, for example "dev_uid=<mac>&id=7". Retrying from
     * the error dialog calls this again with the same position.
     */
    private void removeAt(final int position) {
        // The cloud id is looked up by position when the request is built, and again on each
        // retry.
        String postfix = "dev_uid=" + myToolFunctions.getMacAddress() + "&id=" + fence_list.get(position).getRuleCloudId();
        WusJsonObjectRequest deleteFenceRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "fenceDel",
                postfix,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int retValue = response.getInt("ret");
                            // ret 0 means the cloud removed the fence. Any other value is only
                            // logged, and the row and the local record stay as they are.
                            if (retValue == 0) {
                                // The record is deleted before the list entry is removed, while
                                // position still points at this fence.
                                fence_list.get(position).delete();
                                fence_list.remove(position);
                                notifyItemRemoved(position);
                                // With 3 rows, deleting row 1 leaves 2. notifyItemRemoved(1) takes
                                // that row out, and the rows from 1 on are rebound so their click
                                // positions match the shorter list.
                                notifyItemRangeChanged(position, fence_list.size());
                            } else {
                                Log.d(TAG, "something wrong when delete fence , cloud return " + retValue);
                            }
                        } catch (JSONException je) {
                            Log.d(TAG, "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                        // Runs after both a parsed and an unparsable answer, so any answer closes
                        // the dialog.
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Closed before the retry prompt appears. A retry opens a new progress
                        // dialog through removeAt.
                        dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.communicate_server_retry_confirm));
                        builder.setCancelable(false);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds and queues a fresh request for the same position.
                                removeAt(position);
                            }
                        });
                        builder.show();
                        Log.d(TAG, error.toString());
                    }
                });
        // The click runs on the main thread, and Volley delivers the reply there too, only after
        // this method returns. So the dialog below exists before either callback can run.
        queue.add(deleteFenceRequest);
        // No dialog is shown for a finishing activity, since its window can no longer show one.
        // The request still runs, and its reply still updates the list.
        if (!((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(context.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
