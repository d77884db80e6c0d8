/*
 * Shows a list of viewer names in a RecyclerView, one row per WhoCanViewItem, and each row has a
 * delete button. Pressing delete asks for confirmation. removeAt then posts a "userDel" request
 * through the shared request queue and shows a progress dialog. If the reply has ret 0, the item
 * is taken out of the list the caller passed in and the rows are told to move; if the network
 * fails, the user can retry the same position. The progress dialog field is shared by removeAt,
 * its listeners and dismissProgressDialog, which the owning screen also calls when it closes.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

public class WusWhoCanViewRecycler extends RecyclerView.Adapter<WusWhoCanViewRecycler.ViewHolder> {
    /**
     * This is the caller's own list, not a copy: the owning screen appends to it and removeAt
     * removes from it, so both sides see the same items.
     */
    private List<WhoCanViewItem> who_can_view_list;
    /**
     * Must be an Activity, because removeAt casts it to one; it is also the tag put on delete
     * requests.
     */
    private Context context;
    private ToolFunctions myToolFunctions;
    private String TAG = "WusWhoCanViewRecycler";
    public RequestQueue queue;
    /**
     * Holds the dialog last shown by removeAt; dismissProgressDialog clears it.
     */
    ProgressDialog progressDialog;

    public WusWhoCanViewRecycler() {}

    /**
     * Keeps the given list by reference and reads the queue from MainActivity.queue once, when the
     * adapter is built.
     */
    WusWhoCanViewRecycler(List<WhoCanViewItem> who_can_view_list, Context context) {
        this.who_can_view_list = who_can_view_list;
        this.queue = MainActivity.queue;
        this.context = context;
        this.myToolFunctions = new ToolFunctions();
    }

    /**
     * Setting the field to null makes a second call do nothing, so the reply listeners and the
     * screen's onDestroy can both call it.
     */
    void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        TextView viewerName = viewHolder.viewerName;

        viewerName.setText(who_can_view_list.get(i).getViewerName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.who_can_view_item, viewGroup, false);
        return new ViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return who_can_view_list.size();
    }

    /**
     * An inner class rather than a static one, so the click handler can reach context and
     * removeAt.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        private TextView viewerName;

        ViewHolder(View view){
            super(view);

            this.viewerName = (TextView) view.findViewById(R.id.carViewerName);
            ImageButton deleteCarViewerButton = (ImageButton) view.findViewById(R.id.carViewerDeleteButton);
            // The holder itself handles the click. Only the delete button is wired, which is why
            // onClick has a single case.
            deleteCarViewerButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            switch (view.getId()) {
                case R.id.carViewerDeleteButton:
                    final String alert_string=context.getString(R.string.confirm_before_delete_viewer);

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(alert_string);
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // if don't delete , do nothing
                        }
                    });
                    // getAdapterPosition is read when OK is pressed, so the index deleted already
                    // reflects any earlier removal that shifted the rows.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // if OK , delete this viewer
                            removeAt(getAdapterPosition());
                        }
                    });

                    builder.show();
                    break;
            }
        }
    }
    /**
     * position is final because both listeners use it after this method returns: the success path
     * removes that index, and the retry path calls removeAt with it again.
     */
    private void removeAt(final int position) {
        // Form-style body: the device id from getMacAddress, then the row's carSerId and
        // viewerPhoneId. For carSerId "S1" and viewerPhoneId "P2" it ends with
        // "&ser_id=S1&del_uid=P2".
        String postfix="dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+who_can_view_list.get(position).carSerId+"&del_uid="+who_can_view_list.get(position).viewerPhoneId;
        WusJsonObjectRequest deleteCarViewerRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"userDel",
                postfix,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            int retValue = response.getInt("ret");
                            // Only ret 0 removes the row; any other value is logged and the list
                            // is left as it was.
                            if(retValue==0){
                                who_can_view_list.remove(position);
                                // notifyItemRemoved animates the row away, and
                                // notifyItemRangeChanged makes the following rows rebind so their
                                // positions match the shortened list.
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, who_can_view_list.size());
                                Log.d(TAG,"delete item "+position);
                            }else{
                                Log.d(TAG,"something wrong when delete user , cloud return "+retValue);
                            }
                        }catch(JSONException je){
                            // A malformed reply is only logged; the row stays, and the dialog is
                            // still closed below.
                            Log.d(TAG,"parse string as JSONObject error"+Response.error(new ParseError(je)));
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Closes the progress dialog before asking whether to retry.
                                    dismissProgressDialog();
                                    final String alert_string=context.getString(R.string.communicate_server_retry_confirm);

                                    // Built on the adapter's context, the owning screen, since
                                    // this listener has no view of its own.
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
                                            // if OK , retry deleting this viewer
                                            removeAt(position);
                                        }
                                    });

                                    builder.show();
                                    Log.d(TAG,error.toString());
                                }
                            });
        // Tagged with the screen, which cancels it when it closes.
        deleteCarViewerRequest.setTag(context);
        queue.add(deleteCarViewerRequest);
        // The context is cast to Activity here, and the progress dialog is skipped when that
        // screen is already closing. The dialog is shown after queueing; Volley delivers replies
        // on the main thread, so they only arrive after this call returns.
        if(!((Activity)context).isFinishing()){
            progressDialog=new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(context.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
