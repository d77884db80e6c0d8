/*
 * Shows the user's cars as cards, marks the current car, and lets each card open its settings or
 * fence overview, become the current car, or be deleted. A delete first removes matching local Car
 * rows, then posts a userDel request through the shared Volley queue; only a reply with ret 0
 * removes the row from car_list and from the view. The current car id is held in both
 * ToolFunctions and the activity-scoped SharedViewModel, and every change here writes both. The
 * queue field is only assigned in onBindViewHolder, so a delete relies on a row having been bound
 * first.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.SharedViewModel;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class WusCarListRecycler extends RecyclerView.Adapter<WusCarListRecycler.ViewHolder> {
    /**
     * Blocking dialog shown while a delete request is in flight; removeAt creates it and
     * dismissProgressDialog sets it back to null.
     */
    ProgressDialog progressDialog;
    private RequestQueue queue;
    private String TAG = "WusCarListRecycler";
    /**
     * Car id of the row being deleted, set in the delete confirmation before removeAt runs; the
     * success handler compares it with the current car id to decide whether to reset the
     * selection.
     */
    int deleteCarId = 0;
    private List<CarListItem> car_list;
    private Context context;
    private FragmentActivity activity;
    private ToolFunctions myToolFunctions;
    private SharedViewModel model;

    WusCarListRecycler(List<CarListItem> car_list, Context context, FragmentActivity activity) {
        this.car_list = car_list;
        this.context = context;
        this.activity = activity;
        myToolFunctions = new ToolFunctions();
        // The model comes from the host activity's ViewModel store, so other code asking that
        // activity for SharedViewModel gets this same instance and sees its changeCarId calls.
        this.model = ViewModelProviders.of(this.activity).get(SharedViewModel.class);
    }

    /**
     * Acts only on a showing dialog, so a second call, or a call with no dialog, does nothing.
     */
    void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the list itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.carlist_item, viewGroup, false);
        Log.d(TAG, "getCurrentCarId is " + myToolFunctions.getCurrentCarId() +
                " car_list id is " + car_list.get(viewType).id + "car name is" + car_list.get(viewType).getCarName() +
                " position is" + viewType);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        Integer id = car_list.get(position).getId();
        String carName = car_list.get(position).getCarName();

        // removeAt reads this field, so the queue has to be fetched here before any delete can be
        // sent.
        queue = MainActivity.getQueue();
        Log.d(TAG, "getCurrentCarId is " + myToolFunctions.getCurrentCarId() + " car_list id is "
                + id + "car name is" + carName + " position is" + position);
        // The current car gets a white card and a checked box; every other car gets a light gray
        // card and an empty box.
        if (id == myToolFunctions.getCurrentCarId()) {
            viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
            viewHolder.checkBox.setImageResource(R.drawable.ic_check_box_black_24dp);
        } else {
            viewHolder.cardView.setCardBackgroundColor(Color.LTGRAY);
            viewHolder.checkBox.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
        }
        viewHolder.carNameButton.setText(carName);
    }

    /**
     * Posts a form body with this row's car id as ser_id and the getMacAddress value as both
     * dev_uid and del_uid, then shows a non-cancelable progress dialog until a reply or an error
     * arrives.
     */
    private void removeAt(final int position) {
        final String macAddress = myToolFunctions.getMacAddress();
        WusJsonObjectRequest delMyVisibleCarRequest = new WusJsonObjectRequest(Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "userDel",
                "dev_uid=" + macAddress + "&del_uid=" + macAddress + "&ser_id=" +
                        car_list.get(position).id, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int returnVal = Integer.parseInt(response.getString("ret"));
                            if (returnVal == 0) {
                                car_list.remove(position);
                                notifyItemRemoved(position);
                                // Marks the removed position onward as changed so the shifted rows
                                // rebind with their new positions; removing position 1 of 4 rows
                                // leaves 3 and marks from position 1 for 3 items.
                                notifyItemRangeChanged(position, car_list.size());
                                // If the deleted car was the current one, the selection is reset
                                // to 0 in both ToolFunctions and the model.
                                if (myToolFunctions.getCurrentCarId() == deleteCarId) {
                                    myToolFunctions.setCurrentCarId(0);
                                    model.changeCarId(0);
                                }

                                Log.d("WusIOCar", "delete user success, serId is ");
                            }
                        } catch (JSONException e) {
                            Log.d("WusIOCar", "parse string as JSONObject error");
                        }
                        // Reached after any handled reply, including a nonzero ret or a JSON parse
                        // failure, so the dialog closes either way.
                        dismissProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the progress dialog closes first; OK calls removeAt again
                // with the same position, which sends a new request and shows a new dialog, while
                // Cancel starts an activity for the refresh-map intent action.
                dismissProgressDialog();
                String alertContent = context.getString(R.string.communicate_server_retry_confirm);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(alertContent);
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent refreshIntent = new Intent("com.54tek.54iocar.REFRESH_MAP");
                        context.startActivity(refreshIntent);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeAt(position);
                    }
                });
                builder.show();
                Log.e(TAG, "get volley error " + error.toString());
            }
        });
        queue.add(delMyVisibleCarRequest);
        // The cast requires context to be an Activity; the dialog is skipped when that activity is
        // finishing.
        if (!((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(context.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public int getItemCount() {
        return car_list.size();
    }

    /**
     * One click listener serves the delete, config and fence buttons and the card itself; onClick
     * tells them apart by view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView carNameButton;
        ImageButton carConfigButton;
        CardView cardView;
        ImageView checkBox;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            carNameButton = itemView.findViewById(R.id.carNameButton);
            carConfigButton = itemView.findViewById(R.id.carListConfigButton);
            carConfigButton.setOnClickListener(this);
            ImageButton deleteButton = itemView.findViewById(R.id.carListDeleteButton);
            deleteButton.setOnClickListener(this);
            cardView = itemView.findViewById(R.id.car_list_cardview);
            cardView.setOnClickListener(this);
            checkBox = itemView.findViewById(R.id.show_selected_car);
            ImageButton fenceButton = itemView.findViewById(R.id.carListFenceButton);
            fenceButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.carListDeleteButton:
                    String alertContent = context.getString(R.string.confirm_before_delete_car);
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(alertContent);
                    builder.setCancelable(false);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("WusIOCar", "which value is " + which);
                            // Local Car rows whose carId equals this row's id are fetched; the
                            // first one's carId is stored in deleteCarId, then every fetched row
                            // is deleted locally before the server request is sent.
                            List<Car> carsNeedDelete = LitePal.where("carId = ?", car_list.get(getAdapterPosition()).id + "").find(Car.class);
                            deleteCarId = carsNeedDelete.get(0).getCarId();
                            while (carsNeedDelete.size() != 0) {
                                Car deleteCar = carsNeedDelete.get(0);
                                deleteCar.delete();
                                carsNeedDelete.remove(0);
                            }
                            // deleteCarId has to be set before this call, since the success
                            // handler in removeAt reads it.
                            removeAt(getAdapterPosition());
                        }
                    });
                    builder.show();
                    break;
                case R.id.carListConfigButton:
                    Intent configIntent = new Intent(context, WusChangeViewerSettings.class);
                    // The car id goes as a string under carSerial, the extra key
                    // WusChangeViewerSettings reads in onCreate.
                    configIntent.putExtra("carSerial", car_list.get(this.getAdapterPosition()).id.toString());
                    context.startActivity(configIntent);
                    break;
                case R.id.carListFenceButton:
                    Intent fenceOverviewIntent = new Intent(context, WusFenceOverviewActivity.class);
                    // The fence screen receives the same id under the key carSerId.
                    fenceOverviewIntent.putExtra("carSerId", car_list.get(this.getAdapterPosition()).id.toString());
                    context.startActivity(fenceOverviewIntent);
                    break;
                default:
                    // Tapping the card makes this car the current one, writing ToolFunctions and
                    // the model only when the id differs.
                    if (myToolFunctions.getCurrentCarId() != car_list.get(getAdapterPosition()).id) {
                        myToolFunctions.setCurrentCarId(car_list.get(getAdapterPosition()).id);
                        model.changeCarId(car_list.get(getAdapterPosition()).id);
                    }
            }
        }
    }
}
