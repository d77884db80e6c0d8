/*
 * Shows the car list for this device and lets the user add a car by scanning a QR code. The list
 * is fetched with a POST on the shared Volley queue. Each response is mirrored into the local
 * LitePal Car table and into rv_list, which the recycler adapter displays, and the first car
 * becomes current when none is set or the current one is gone. A scan is allowed only after the
 * car-limit and camera-permission checks; a code the server accepts opens WusAddNewCar, and the
 * car id it returns is pushed to the shared view model. Each car id the model delivers starts a
 * new list request. onCreateView must run before any request, because it sets queue, model,
 * myToolFunctions, rv_list and mAdapter.
 */
package com.fenvivio.a54iocar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.SharedViewModel;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class WusMineFragment extends Fragment {

    private String TAG = "WusMineFragment";
    private static final int REQUEST_CODE_SCAN_PICTURE = 1;
    private ToolFunctions myToolFunctions;
    /**
     * Backs mAdapter. The same instance is cleared and refilled by list responses, and its size
     * drives the five-car limit on scanning.
     */
    private List<CarListItem> rv_list;
    private WusCarListRecycler mAdapter;
    /**
     * cloudCarSerialId, cloudCarInfo and cloudReturnIdentify are filled from a successful
     * scanCheck response and then copied into the WusAddNewCar intent.
     */
    private String cloudCarSerialId;
    private String cloudCarInfo;
    private int cloudAuthResult;
    private String cloudReturnIdentify;
    /**
     * Static, and assigned from MainActivity.queue in onCreateView, so this fragment and the
     * activity enqueue on one queue.
     */
    private static RequestQueue queue;
    /**
     * At most one progress dialog is tracked at a time; dismissProgressDialog sets it back to
     * null.
     */
    ProgressDialog progressDialog;

    /**
     * Matched in onRequestPermissionsResult. Permission results come through a separate channel
     * from activity results, so sharing the value 1 with REQUEST_CODE_SCAN_PICTURE does not mix
     * them up.
     */
    private final static int MY_PERMISSION_REQUEST_CAMERA = 1;
    /**
     * Taken from the activity's ViewModel store, so every fragment of that activity sees the same
     * car id and name.
     */
    private SharedViewModel model;

    /**
     * Returns 1 at once when FilterQRCodeFormat reports 1 and 0 otherwise. The server check runs
     * asynchronously, and its response only updates the cloud fields and logs, so the return value
     * never reflects what the server says.
     */
    public int identityQRCode(String scanedString) {

        int ret = 0;
        if (myToolFunctions.FilterQRCodeFormat(scanedString) == 1) {
            ret = 1;
        } else {
            // Only the first two parts of the parsed code are sent, so ParseQRCode must return at
            // least two elements or this indexing throws.
            String[] scanedQrcodeAPart = myToolFunctions.ParseQRCode(scanedString);
            // A new random UUID is made on each call, so dev_uid differs from call to call.
            String devUid = UUID.randomUUID().toString();
            WusJsonObjectRequest wusMineScanedCheck;
            wusMineScanedCheck = new WusJsonObjectRequest(
                    Request.Method.POST,
                    ToolFunctions.getUrlPrefix() + "scanCheck",
                    "key=" + scanedQrcodeAPart[0] + "&identity=" + scanedQrcodeAPart[1] +
                            "&dev_uid=" + devUid,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // ret arrives as a string and is parsed to int here; the catch
                                // below handles only JSONException.
                                cloudAuthResult = Integer.parseInt(response.getString("ret"));
                                // 3 means the code was already scanned, 0 means success with
                                // ser_id and ser_info in the response, and 1 or 2 mean a rejected
                                // code. Any other value does nothing.
                                switch (cloudAuthResult) {
                                    case 3:
                                        //在这里说明二维码已经扫描。提示该二维码已经扫描，无需重复扫描。
                                        Log.e(TAG, "dev_uid&ser_id repeat ");
                                        break;
                                    case 0:
                                        cloudCarSerialId = response.getString("ser_id");
                                        cloudCarInfo = response.getString("ser_info");
                                        response.getString("identity");

                                        Log.d(TAG, "cloudCarSerialId is " + cloudCarSerialId + " cloudCarInfo is " + cloudCarInfo);

                                        break;
                                    case 1:
                                    case 2:
                                        //在这里说明二维码已经过期
                                        Log.e(TAG, "uid or serid wrong");
                                        break;
                                }

                            } catch (JSONException e) {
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
            );

            // Add the request to the RequestQueue.
            queue.add(wusMineScanedCheck);
        }
        return ret;
    }

    /**
     * enableProgress decides whether a blocking progress dialog is shown for this request and
     * dismissed when it finishes.
     */
    private void request_car_list(final Boolean enableProgress) {

        // Only the newest list request may apply its response. Older ones with the same tag, set
        // below, are dropped before they clear and refill rv_list, and so is the progress dialog
        // of a dropped one.
        queue.cancelAll("requestCarList");
        dismissProgressDialog();

        // The device MAC address is sent as dev_uid, so the server returns the list for this
        // device.
        String postData = "dev_uid=" + myToolFunctions.getMacAddress();
        WusJsonObjectRequest wusMineReqCarList = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "carlistShow",
                postData,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // update means the current car must be replaced by newCarId. currentInList
                        // records whether the current id appears in the cloud list.
                        Boolean inCloudList = false;
                        Boolean update = false;
                        Boolean currentInList = false;
                        try {
                            int retValue = response.getInt("ret");
                            // 0 carries a list, 4003 means no visible car, and any other code is
                            // only logged. rv_list is cleared only on 0, so on other codes or
                            // errors it keeps its old items.
                            if (retValue == 0) {
                                Log.d(TAG, "return value is " + retValue);
                                rv_list.clear();
                                // A current car id of 0 means no car is selected.
                                int currentCarId = myToolFunctions.getCurrentCarId();
                                // Holds the id of the first cloud car, or stays 0 when
                                // car_info_list is empty.
                                int newCarId = 0;
                                List<String> carSerList = new ArrayList<String>();
                                JSONArray jasonArray = response.getJSONArray("car_info_list");
                                for (int i = 0; i < jasonArray.length(); i++) {
                                    String carName = jasonArray.getJSONObject(i).getString("USER_CAR_INFO");
                                    String carSerId = jasonArray.getJSONObject(i).getString("USER_SER_ID");
                                    // The first entry is the candidate current car; for cloud ids
                                    // [7, 12], newCarId becomes 7.
                                    if (i == 0) {
                                        newCarId = Integer.parseInt(carSerId);
                                    }
                                    carSerList.add(carSerId);
                                    // Upserts by carId: an existing row is reused, otherwise a new
                                    // Car is made, and the cloud name overwrites the local one
                                    // before save.
                                    List<Car> cars = LitePal.where("carId = ?", carSerId).find(Car.class);
                                    Car car;
                                    if (cars.size() == 0) {
                                        car = new Car();
                                    } else {
                                        car = cars.get(0);
                                    }
                                    car.setCarId(Integer.parseInt(carSerId));
                                    car.setDisplayCarName(carName);
                                    car.save();

                                    // No car is selected and the cloud has at least one, so the
                                    // first one will be selected.
                                    if (i == 0 && currentCarId == 0) {
                                        update = true;
                                    }
                                    rv_list.add(new CarListItem(carName, Integer.parseInt(carSerId)));
                                }

                                // Delete local cars that are no longer in the cloud list
                                List<Car> localCars = LitePal.findAll(Car.class);
                                // Removes every local Car whose carId is not in carSerList.
                                // inCloudList marks a match and is reset for each local car.
                                for (int k = 0; k < localCars.size(); k++) {
                                    for (int j = 0; j < carSerList.size(); j++) {
                                        // If the current id is in the cloud list, that car was
                                        // just saved locally. The scan for that local car reaches
                                        // its own index, and this check runs before the break
                                        // there. Example: current 12 and cloud [7, 12] sets
                                        // currentInList, so 12 stays current. Current 5 and cloud
                                        // [7, 12] never matches, so 7 becomes current.
                                        if (!update && currentCarId == Integer.parseInt(carSerList.get(j))) {
                                            currentInList = true;
                                        }
                                        if (localCars.get(k).getCarId() == Integer.parseInt(carSerList.get(j))) {
                                            inCloudList = true;
                                            break;
                                        }
                                    }
                                    if (!inCloudList) {
                                        LitePal.deleteAll(Car.class, "carId = ?", localCars.get(k).getCarId().toString());
                                    } else {
                                        inCloudList = false;
                                    }
                                }

                                // The current car is gone from the cloud list, so the first cloud
                                // car takes its place. With an empty list newCarId is 0, which
                                // clears the selection.
                                if (!currentInList) {
                                    update = true;
                                }

                                // The name is pushed after the Car table has been updated, so
                                // getCarName reads the synced rows.
                                model.changeName(myToolFunctions.getCarName());
                                mAdapter.notifyDataSetChanged();
                                // changeCarId reaches the observer set in onCreateView, which
                                // requests the list again without a progress dialog.
                                if (update) {
                                    myToolFunctions.setCurrentCarId(newCarId);
                                    model.changeCarId(newCarId);
                                }

                            } else if (retValue == 4003) {
                                // Cleanup runs only when more than one local row exists. It keeps
                                // rows whose carId is 0, resets the current car to 0 and starts
                                // the refresh-map intent. With zero or one row nothing changes.
                                List<Car> localCars = LitePal.findAll(Car.class);
                                if (localCars.size() > 1) {
                                    LitePal.deleteAll(Car.class, "carId != ?", "0");
                                    myToolFunctions.setCurrentCarId(0);
                                    Intent intent = new Intent("com.54tek.54iocar.REFRESH_MAP");
                                    getContext().startActivity(intent);
                                }
                                Log.d(TAG, "current user have no visible car, server return  " + retValue);
                            } else {
                                Log.d(TAG, "something wrong , cloud return " + retValue);
                            }

                        } catch (JSONException e) {
                            // A parse failure midway leaves rv_list and the Car table partly
                            // updated and skips the notify and current-car steps.
                            Log.d(TAG, "parse string as JSONObject error" + String.valueOf(Response.error(new ParseError(e))));
                        }

                        // The dialog is dismissed only if this call showed one.
                        if (enableProgress) {
                            dismissProgressDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure dialog cannot be cancelled by tapping outside. Cancel leaves
                        // the list as it is, and OK retries with the same enableProgress.
                        if (enableProgress) {
                            dismissProgressDialog();
                        }
                        String errText = getString(R.string.communicate_server_retry_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(errText);
                        builder.setCancelable(false);
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // nothing to do

                                    }
                                });
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The retry goes through request_car_list again, which
                                        // first cancels any tagged request that is still pending.
                                        request_car_list(enableProgress);

                                    }
                                });
                        builder.show();
                        Log.e(TAG, error.toString());
                    }
                }
        );

        // Set the timeout for this request
        int socketTimeout = 5000;//5 seconds
        // 5000 ms is the first timeout, with up to 3 retries. Volley's multiplier of 1 doubles the
        // timeout on each retry: 5, 10, 20 and 40 s. That is up to 75 s before the error listener
        // runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1f);
        wusMineReqCarList.setRetryPolicy(policy);
        // Must match the tag passed to cancelAll at the start of this method.
        wusMineReqCarList.setTag("requestCarList");
        // Add the request to the RequestQueue.
        queue.add(wusMineReqCarList);

        // The dialog is shown after the request is enqueued. Volley delivers responses on the main
        // thread after this method returns, so the response sees this dialog. No dialog is shown
        // while the activity is finishing.
        if (enableProgress && !getActivity().isFinishing()) {
            progressDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.loading_car_list));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // A dialog that exists but is not showing is left referenced and not cleared.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Closes both the adapter's dialog and this fragment's dialog before the fragment is
        // destroyed.
        mAdapter.dismissProgressDialog();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean enableProgress = true;
        // The first load shows the progress dialog; later loads started by the observer do not.
        request_car_list(enableProgress);
    }

    // 当Fragment被回到前台时调用该方法
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "get in onResume");

    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // IntentIntegrator.REQUEST_CODE comes back from the scanner, and 2 comes back from
        // WusAddNewCar.
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    // The capture activity may return a newCarId extra; a non-zero value becomes
                    // the current car and is pushed to the model.
                    if (intent != null && intent.hasExtra("newCarId")) {
                        int carId = intent.getIntExtra("newCarId", 0);
                        if (carId != 0) {
                            myToolFunctions.setCurrentCarId(carId);
                            model.changeCarId(carId);
                        }
                    }
                    // Null contents means the user left the scanner without a code.
                    if (result.getContents() == null) {
                        Log.d(TAG, "Cancelled scan");
                    } else {
                        Log.d(TAG, "Scanned");
                        // Here any non-zero result from FilterQRCodeFormat rejects the code, while
                        // identityQRCode rejects only 1.
                        if (myToolFunctions.FilterQRCodeFormat(result.getContents()) != 0) {
                            Toast.makeText(getActivity(), getString(R.string.incorrect_qrcode_warning), Toast.LENGTH_LONG).show();
                        } else {

                            // Sends the first two parsed parts as ser and key, with the MAC
                            // address as dev_uid.
                            String[] scanedQrcodeAPart = myToolFunctions.ParseQRCode(result.getContents());
                            String mac_As_Id = myToolFunctions.getMacAddress();
                            // Request a string response from the provided URL.
                            WusJsonObjectRequest wusMineScanedCheck;
                            wusMineScanedCheck = new WusJsonObjectRequest(
                                    Request.Method.POST,
                                    ToolFunctions.getUrlPrefix() + "scanCheck",
                                    "ser=" + scanedQrcodeAPart[0] + "&key=" + scanedQrcodeAPart[1] +
                                            "&dev_uid=" + mac_As_Id,
                                    null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                cloudAuthResult = Integer.parseInt(response.getString("ret"));
                                                // 3 warns that the car is already added, 0 opens
                                                // WusAddNewCar with the server's serial, id and
                                                // identity, and 1 or 2 warn that the code has
                                                // expired.
                                                switch (cloudAuthResult) {
                                                    case 3:
                                                        //在这里说明二维码已经扫描。提示该二维码已经扫描，无需重复扫描。
                                                        Log.e(TAG, "dev_uid&ser_id repeat ");
                                                        Toast.makeText(getActivity(), R.string.car_repeat, Toast.LENGTH_LONG).show();
                                                        break;
                                                    case 0:
                                                        cloudCarSerialId = response.getString("ser_id");
                                                        cloudCarInfo = response.getString("ser_info");
                                                        cloudReturnIdentify = response.getString("identity");

                                                        Log.d(TAG, "cloudCarSerialId is " + cloudCarSerialId + " cloudCarInfo is " + cloudCarInfo);
                                                        Intent intent = new Intent(getActivity(), WusAddNewCar.class);
                                                        intent.putExtra("carSerialNumber", cloudCarInfo);
                                                        intent.putExtra("carCloudId", cloudCarSerialId);
                                                        intent.putExtra("carIdentify", cloudReturnIdentify);
                                                        // Request code 2 is handled below, where the new car
                                                        // id is applied.
                                                        startActivityForResult(intent, 2);

                                                        break;
                                                    case 1:
                                                    case 2:
                                                        //在这里说明二维码已经过期
                                                        Log.e(TAG, "uid or serid wrong");
                                                        Toast.makeText(getActivity(), R.string.car_qrcode_expired, Toast.LENGTH_LONG).show();

                                                        break;
                                                }

                                            } catch (JSONException e) {
                                                Log.d(TAG, "parse string as JSONObject error");
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );

                            // Add the request to the RequestQueue.
                            queue.add(wusMineScanedCheck);
                        }
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, intent);
                }

                break;
            case 2:
                // Only RESULT_OK with a newCarId extra changes the car, and an id of 0 is ignored.
                // The model update then refreshes the list through the observer.
                if (resultCode == Activity.RESULT_OK && intent.hasExtra("newCarId")) {
                    int carId = intent.getIntExtra("newCarId", 0);
                    if (carId != 0) {
                        myToolFunctions.setCurrentCarId(carId);
                        model.changeCarId(carId);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, start QR scanner
                    IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(WusMineFragment.this);
                    // Same scanner setup as the scan button: QR codes only, the custom capture
                    // activity, camera 0, no beep, and rotation allowed.
                    intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    intentIntegrator.setCaptureActivity(WusCaptureActivity.class);
                    intentIntegrator.setPrompt(getString(R.string.scan_qrcode));
                    intentIntegrator.setCameraId(0);
                    intentIntegrator.setBeepEnabled(false);
                    intentIntegrator.setOrientationLocked(false);
                    intentIntegrator.initiateScan();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.camera_permission_denied_warning), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also sets the static queue that every request in this fragment uses.
        queue = MainActivity.queue;
        model = ViewModelProviders.of(getActivity()).get(SharedViewModel.class);
        View view = inflater.inflate(R.layout.mine, container, false);

        myToolFunctions = new ToolFunctions();
        final TextView versionName = (TextView) view.findViewById(R.id.versionName);
        versionName.setText("V1.1.12");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.carList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // rv_list is created once here and shared with the adapter, so clearing and refilling it
        // and then calling notifyDataSetChanged is enough to redraw.
        rv_list = new ArrayList<>();
        mAdapter = new WusCarListRecycler(rv_list, getContext(), getActivity());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Button scanQrcode = (Button)view.findViewById(R.id.scanQrCode);
        scanQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the flag set, no more cars can be added once five are listed: with five
                // items the scan is refused, and with four it goes ahead.
                if (myToolFunctions.getDevUserFlag() == 0 && rv_list.size() >= 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.max_cars_warning);
                    builder.setCancelable(false);

                    builder.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                } else
                    {
                    // Without camera permission the scan does not start here; it starts in
                    // onRequestPermissionsResult once the user grants access.
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSION_REQUEST_CAMERA);
                    } else {
                        IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(WusMineFragment.this);
                        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        intentIntegrator.setCaptureActivity(WusCaptureActivity.class);
                        intentIntegrator.setPrompt(getString(R.string.scan_qrcode));
                        intentIntegrator.setCameraId(0);
                        intentIntegrator.setBeepEnabled(false);
                        intentIntegrator.setOrientationLocked(false);
                        intentIntegrator.initiateScan();
                    }
                }
            }
        });

        // Each car id the model delivers redraws the current list at once and then reloads it
        // quietly, without a progress dialog.
        final Observer<Integer> carIdChangeObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer carId) {
                mAdapter.notifyDataSetChanged();
                boolean enableProgress = false;
                request_car_list(enableProgress);
            }
        };

        // Observed with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed.
        model.getSelectedCarId().observe(this, carIdChangeObserver);

        return view;
    }


}
