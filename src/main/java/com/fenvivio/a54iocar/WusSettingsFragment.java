/*
 * Builds the settings screen, where each switch and checked view is filled from values held by a
 * ToolFunctions instance and writes back through it when the user changes it. The two unit views
 * act as a radio pair storing 1 or 2. The four language views act as a radio group whose clicks
 * also rewrite the application-wide resource configuration and start a refresh activity by intent
 * action. A hidden tap counter on the unit label swaps the URL prefix for a test host, sets a
 * developer flag and posts the device and push ids through the shared Volley queue, showing a
 * progress dialog until the reply arrives.
 */
package com.fenvivio.a54iocar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WusSettingsFragment extends Fragment {
    public static final String TAG = "WusSettingsFragment";
    /**
     * Reads of the saved settings and all write-backs go through this one instance, while the URL
     * prefix is read through the static getter.
     */
    private ToolFunctions myToolFunctions = new ToolFunctions();
    /**
     * Taps on the unit label counted so far. It never exceeds 6, and it is only 6 once the switch
     * to the test host has been made.
     */
    private int unitClickCounter = 0;
    private CheckedTextView autoCheckedTextView;
    private CheckedTextView ch;
    private CheckedTextView tw;
    private CheckedTextView en;
    private CheckedTextView metric;
    private CheckedTextView imperial;
    /**
     * Created only by sync_pushuid_with_test_server and set back to null by dismissProgressDialog,
     * so null means no dialog is open.
     */
    ProgressDialog progressDialog;
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The queue comes from MainActivity, so requests made here join the app's shared queue and
        // can be cancelled by tag in onDestroy.
        queue = MainActivity.getQueue();
        View view = inflater.inflate(R.layout.settings, container, false);
        Switch mapFollow = view.findViewById(R.id.mapFollow);
        Switch timeMode = view.findViewById(R.id.timeMode);

        Switch voiceAlarm = view.findViewById(R.id.voiceAlarm);
        metric = view.findViewById(R.id.metric);
        imperial = view.findViewById(R.id.imperial);
        autoCheckedTextView = view.findViewById(R.id.auto);
        ch = view.findViewById(R.id.ch);
        tw = view.findViewById(R.id.tw);
        en = view.findViewById(R.id.en);
        TextView unit = view.findViewById(R.id.unit);
        // Any prefix containing "test", one character, then "vendor" matches, since the dot is a
        // regex wildcard. The green label marks that the test host is already in use.
        if(ToolFunctions.getUrlPrefix().matches("(.*)test.vendor(.*)")){
            unit.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        }
        // Tapping the unit label repeatedly switches to the test server (developer mode)
        unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps one through six raise the counter from 0 to 6. The seventh tap falls to the
                // else branch and does the switch.
                if(unitClickCounter< 6){
                    unitClickCounter++;
                }else{
                    unitClickCounter = 6;
                    // The prefix must be set before the sync call, because that request builds its
                    // URL from getUrlPrefix at the moment it is created.
                    myToolFunctions.setUrlPrefix("https://test.vendor.example/Car/");
                    myToolFunctions.setDevUserFlag(1);
                    // With the label no longer clickable, later taps cannot start a second switch
                    // and upload.
                    view.setClickable(false);
                    sync_pushuid_with_test_server();
                }
            }
        });

        // The stored state is applied before the listener is attached, so this setChecked call
        // does not fire a write-back.
        if (myToolFunctions.getMapFollow())
            mapFollow.setChecked(true);
        else
            mapFollow.setChecked(false);
        mapFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    myToolFunctions.setMapFollow(true);
                else
                    myToolFunctions.setMapFollow(false);
            }
        });

        if (myToolFunctions.getTimeMode()) {
            timeMode.setChecked(true);
        }
        else
            timeMode.setChecked(false);
        timeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)  //24小時 制
                    myToolFunctions.setTimeMode(true);
                else
                    myToolFunctions.setTimeMode(false);
            }
        });

        if (myToolFunctions.getVoiceAlarm()) {
            voiceAlarm.setChecked(true);
        }
        else
            voiceAlarm.setChecked(false);
        voiceAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    myToolFunctions.setVoiceAlarm(true);
                else
                    myToolFunctions.setVoiceAlarm(false);
            }
        });

        // Any stored unit other than 1 shows imperial, including 0 or a value never saved.
        if (myToolFunctions.getUnit() == 1) {
            metric.setChecked(true);
            imperial.setChecked(false);
        }
        else {
            metric.setChecked(false);
            imperial.setChecked(true);
        }
        // A CheckedTextView does not toggle itself on click, so each listener sets both views to
        // keep exactly one checked.
        metric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metric.setChecked(true);
                imperial.setChecked(false);
                myToolFunctions.setUnit(1);
            }
        });

        imperial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metric.setChecked(false);
                imperial.setChecked(true);
                myToolFunctions.setUnit(2);
            }
        });

        // All four are cleared first so that the switch below leaves exactly one of them checked.
        autoCheckedTextView.setChecked(false);
        ch.setChecked(false);
        tw.setChecked(false);
        en.setChecked(false);
        // 1 = simplified Chinese, 2 = traditional Chinese, 3 = English, otherwise automatic
        switch (myToolFunctions.getLanguage()) {
            case 1:
                ch.setChecked(true);
                break;
            case 2:
                tw.setChecked(true);
                break;
            case 3:
                en.setChecked(true);
                break;
            default:
                autoCheckedTextView.setChecked(true);
                break;
        }
        // Stores 0 and then applies the locale given by getSystemLanguage. For a value outside 1
        // to 3, conf stays a copy of the current configuration, so updateConfiguration reapplies
        // the current locale.
        autoCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCheckedTextView.setChecked(true);
                ch.setChecked(false);
                tw.setChecked(false);
                en.setChecked(false);
                myToolFunctions.setLanguage(0);
                Configuration config= MyApplication.getAppContext().getResources().getConfiguration();
                // A copy is edited so that the live configuration object is not changed before
                // updateConfiguration applies it in one step.
                Configuration conf = new Configuration(config);
                Locale defaultLocale = Locale.getDefault();

                Locale locale = null;
                int appLanguage = myToolFunctions.getSystemLanguage();
                switch (appLanguage) {
                    case 1:
                        locale = new Locale("zh", "CN");

                        // Below the version check, the public locale field is assigned instead of
                        // calling setLocale. Either way conf carries the chosen locale.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            conf.setLocale(locale);
                        else
                            conf.locale = locale;

                        break;
                    case 2:
                        locale = new Locale("zh", "TW");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            conf.setLocale(locale);
                        else
                            conf.locale = locale;

                        break;
                    case 3:
                        locale = new Locale("en");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            conf.setLocale(locale);
                        else
                            conf.locale = locale;

                        break;

                }
                // The update targets the application context's resources, so strings loaded later
                // anywhere in the app use the new locale, not just this fragment's.
                MyApplication.getAppContext().getResources().updateConfiguration(conf, MyApplication.getAppContext().getResources().getDisplayMetrics());
                // The intent names only an action, so Android resolves it to whichever activity
                // declares that action. startActivity throws ActivityNotFoundException if none
                // does.
                Intent iRefresh=new Intent("com.54tek.54iocar.REFRESH_MAP");  //refresh map
                getContext().startActivity(iRefresh);
            }
        });
        ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCheckedTextView.setChecked(false);
                ch.setChecked(true);
                tw.setChecked(false);
                en.setChecked(false);
                // The choice is saved before the locale is applied, so the stored value matches
                // what the screen switches to.
                myToolFunctions.setLanguage(1);
                Locale.getDefault();
                Locale locale = null;

                Configuration config= MyApplication.getAppContext().getResources().getConfiguration();
                Configuration conf = new Configuration(config);

                locale = new Locale("zh", "CN");
                // Unlike the automatic case, this path tests against JELLY_BEAN_MR1, the level
                // where Configuration.setLocale appeared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(locale);
                else
                    conf.locale = locale;

                MyApplication.getAppContext().getResources().updateConfiguration(conf, MyApplication.getAppContext().getResources().getDisplayMetrics());
                Intent iRefresh = new Intent("com.54tek.54iocar.REFRESH_MAP");  //refresh map
                getContext().startActivity(iRefresh);
            }
        });
        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCheckedTextView.setChecked(false);
                ch.setChecked(false);
                tw.setChecked(true);
                en.setChecked(false);
                myToolFunctions.setLanguage(2);
                Locale.getDefault();
                Locale locale = null;
                Configuration config= MyApplication.getAppContext().getResources().getConfiguration();
                Configuration conf = new Configuration(config);

                locale = new Locale("zh", "TW");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(locale);
                else
                    conf.locale = locale;
                // This is the same application-wide update and refresh intent as the other
                // language choices, with the locale set to zh-TW.
                MyApplication.getAppContext().getResources().updateConfiguration(conf, MyApplication.getAppContext().getResources().getDisplayMetrics());
                Intent iRefresh = new Intent("com.54tek.54iocar.REFRESH_MAP");  //refresh map
                getContext().startActivity(iRefresh);
            }
        });
        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCheckedTextView.setChecked(false);
                ch.setChecked(false);
                tw.setChecked(false);
                en.setChecked(true);
                myToolFunctions.setLanguage(3);
                Locale.getDefault();
                Locale locale = null;
                Configuration config= MyApplication.getAppContext().getResources().getConfiguration();
                Configuration conf = new Configuration(config);

                // A language-only locale is used with no country, unlike the two Chinese choices.
                locale = new Locale("en");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(locale);
                else
                    conf.locale = locale;

                MyApplication.getAppContext().getResources().updateConfiguration(conf, MyApplication.getAppContext().getResources().getDisplayMetrics());
                Intent iRefresh = new Intent("com.54tek.54iocar.REFRESH_MAP");  //refresh map
                getContext().startActivity(iRefresh);
            }
        });


        return view;
    }

    /**
     * It is safe to call when no dialog exists, as on the finishing-activity path. The field is
     * set to null only when a showing dialog was dismissed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is closed before the fragment goes away so its window is not left attached,
        // and a pending request is cancelled, so no reply reaches the detached fragment.
        dismissProgressDialog();
        queue.cancelAll(this);
        super.onDestroy();
    }

    /**
     * Posts a form body of dev_uid and push_uid to the current prefix plus pushuidUpdate. Success
     * starts the developer-mode intent whatever ret holds. Failure offers a retry that calls this
     * method again, making a new request and a new dialog.
     */
    private void sync_pushuid_with_test_server() {
        WusJsonObjectRequest myJsonObjectRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix() + "pushuidUpdate",
                "dev_uid=" + myToolFunctions.getMacAddress() + "&push_uid=" + myToolFunctions.getPushUID(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is closed first so it goes away even if parsing below fails.
                        dismissProgressDialog();
                        try {
                            int retValue = response.getInt("ret");
                            // Only a ret of 0 is logged as success. Any other value is just
                            // logged, with no alert shown.
                            if(retValue == 0) {
                                Log.d(TAG,"return value is " + retValue);
                            }else {
                                Log.d(TAG,"something wrong , cloud return " + retValue);
                            }
                        } catch (JSONException je) {
                            // Response.error wraps the ParseError only to produce text for the
                            // log. Nothing is delivered to a listener.
                            Log.d(TAG,"parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }

                        // This point is reached after both ret branches and after a parse failure,
                        // so developer mode opens whenever the server answered.
                        Intent iRefresh = new Intent("com.54tek.54iocar.DEVELOP_MODE");  //refresh page
                        startActivity(iRefresh);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // The message joins the localized retry prompt with the Volley error text, for
                // example a timeout error's toString.
                String alertContent  = getString(R.string.communicate_server_retry_confirm) + error.toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(alertContent);
                // The alert cannot be dismissed by back or outside taps, so the user must choose
                // cancel or retry.
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel does nothing more than close the alert, which leaves the
                            // prefix and developer flag already set.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                builder.setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {//從新聯系服務器
                                // A retry reads the prefix and ids again, so it resends the
                                // current values to the same endpoint.
                                sync_pushuid_with_test_server();
                            }
                        });
                builder.show();
                Log.d(TAG,error.toString());
            }
        });
        // The tag lets queue.cancelAll(this) in onDestroy drop this request and skip its
        // callbacks.
        myJsonObjectRequest.setTag(this);
        queue.add(myJsonObjectRequest);
        // Volley posts replies to the main thread, so even a fast reply runs after this method
        // returns and finds the dialog to dismiss.
        if (!getActivity().isFinishing()) {
            // A non-cancelable dialog blocks input until the request succeeds or fails, and each
            // outcome dismisses it.
            progressDialog = new ProgressDialog(getContext(),AlertDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
