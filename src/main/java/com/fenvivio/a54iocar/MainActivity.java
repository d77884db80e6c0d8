/*
 * Hosts the app's four main screens as fragments in one container and switches among them from a
 * bottom navigation bar, hiding the active fragment and showing the chosen one. onCreate applies
 * the locale, builds the shared Volley queue and posts the resolved language to the cloud
 * languageSet endpoint. It then adds all four fragments in one of two layouts, chosen by the
 * launch action and whether a current car id is set. A receiver registered in onStart and removed
 * in onStop, together with onNewIntent, passes warning-list refresh requests to the map fragment,
 * while map-refresh and develop-mode intents restart the activity.
 */
package com.fenvivio.a54iocar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private String TAG = "WusMainActivity";
    private static Context context;
    /**
     * The four screens are created once per onCreate; active always references whichever one is
     * currently shown, so the navigation listener knows what to hide.
     */
    Fragment map_fragment,settings_fragment,warning_fragment,mine_fragment,active;
    final FragmentManager fm = getSupportFragmentManager();
    private BottomNavigationView navigation;
    /**
     * Static so other classes can reach it through getQueue; it is replaced on every onCreate and
     * is null before the first one.
     */
    static RequestQueue queue;
    private ToolFunctions myToolFunctions = new ToolFunctions();
    BroadcastReceiver mReceiver;
    IntentFilter mIntentFilter;

    @Override
    protected void onStart(){
        // map_fragment is assigned in onCreate, which always runs before onStart, so the cast and
        // call here have an instance to work on.
        super.onStart();
        ((WusMapFragment)map_fragment).handleRefreshWarningListIntent();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("com.54tek.54iocar.REFRESH_WARNING_LIST".equals(action)){
                    ((WusMapFragment)map_fragment).handleRefreshWarningListIntent();
                }
            }
        };
        mIntentFilter = new IntentFilter("com.54tek.54iocar.REFRESH_WARNING_LIST");
        // Registered on every start and paired with the unregister in onStop, so refresh
        // broadcasts reach the map fragment only while the activity is visible.
        registerReceiver(mReceiver,mIntentFilter);
    }

    @Override
    protected void onStop(){
        if(mReceiver!=null){
            unregisterReceiver(mReceiver);
            // Cleared so a second onStop without an onStart in between does not unregister the
            // same receiver twice.
            mReceiver = null;
        }
        super.onStop();
    }
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Restarts the activity on a map refresh or develop mode intent,
     * otherwise refreshes the warning list when asked to.
     * @param intent
     */

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        intent.getType();

        if( "com.54tek.54iocar.REFRESH_MAP".equals(action)|| "com.54tek.54iocar.DEVELOP_MODE".equals(action)){
            // getIntent still returns the intent that first launched this activity, because
            // setIntent is never called, so the restarted instance sees that original action and
            // not the refresh or develop-mode action.
            Intent refresh = getIntent();
            finish();
            // The zero animation ids before and after the restart make finishing and relaunching
            // look like an in-place reload.
            overridePendingTransition(0, 0);
            startActivity(refresh);
            overridePendingTransition(0, 0);
        } else if("com.54tek.54iocar.REFRESH_WARNING_LIST".equals(action)){
            ((WusMapFragment)map_fragment).handleRefreshWarningListIntent();
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate and setContentView, so whatever it changes on this activity
        // is in place before the layout is inflated.
        myToolFunctions.setLocale(this);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        intent.getType();

        setContentView(R.layout.activity_main);

        queue = Volley.newRequestQueue(this);
        context = getApplicationContext();
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // 1 simplified Chinese, 2 traditional Chinese, 3 English
        int language;
        // A stored non-zero choice wins; otherwise the code is taken from the system locale:
        // language zh with country TW gives 2, zh with any other country (zh-CN, zh-HK) gives 1,
        // and every other language gives 3.
        if(myToolFunctions.getLanguage() != 0){
            language = myToolFunctions.getLanguage();
        }else {
            Configuration config = getBaseContext().getResources().getConfiguration();
            // From API 24 the first entry of the locale list is used; older versions only expose
            // the single config.locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (config.getLocales().get(0).getLanguage().equals("zh")) {
                    if (config.getLocales().get(0).getCountry().equals("TW"))language = 2; else language = 1;
                } else language = 3;
            } else {
                if (config.locale.getLanguage().equals("zh")) {
                    if (config.locale.getCountry().equals("TW")) language = 2;else language = 1;
                } else language = 3;
            }
        }

        // Form-style body, e.g. dev_uid=<id>&language=3 for an English system.
        String set_language_pm = "dev_uid=" + myToolFunctions.getMacAddress() +
                "&language=" +language;

        WusJsonObjectRequest setCloudLanguage = new WusJsonObjectRequest(Request.Method.POST,ToolFunctions.getUrlPrefix()+ "languageSet", set_language_pm,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try{
                            // A ret of 0 is the only value treated as success; every outcome,
                            // including parse and network errors, is only logged, with no retry.
                            int ret = response.getInt("ret");
                            if(ret == 0){
                                Log.d(TAG, "return value is " + ret);
                            }else {
                                Log.d(TAG, "something wrong , cloud return " + ret);
                            }
                        }catch (JSONException je){
                            Log.d(TAG, "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        });

        // The request runs asynchronously; the fragment setup below does not wait for its result.
        queue.add(setCloudLanguage);
        mine_fragment = new WusMineFragment();
        warning_fragment = new WusWarningFragment();
        settings_fragment = new WusSettingsFragment();
        active = map_fragment = new WusMapFragment();

        // Normal launch with a current car id: four separate transactions, where only the map is
        // shown and the status tab is selected. A restart action or a car id of 0 instead uses one
        // transaction that shows the mine screen with its tab selected.
        if(!"com.54tek.54iocar.REFRESH_MAP".equals(action) && !"com.54tek.54iocar.DEVELOP_MODE".equals(action) && myToolFunctions.getCurrentCarId() != 0) {
            fm.beginTransaction().add(R.id.main_container, mine_fragment, "4").hide(mine_fragment).commit();
            fm.beginTransaction().add(R.id.main_container, settings_fragment, "3").hide(settings_fragment).commit();
            fm.beginTransaction().add(R.id.main_container, warning_fragment, "2").hide(warning_fragment).commit();
            fm.beginTransaction().add(R.id.main_container, map_fragment, "1").show(map_fragment).commit();
            navigation.setSelectedItemId(R.id.navigation_status);
            active = map_fragment;
        } else {
            fm.beginTransaction()
                    .add(R.id.main_container, mine_fragment, "4")
                    .add(R.id.main_container, settings_fragment, "3")
                    .add(R.id.main_container, warning_fragment, "2")
                    .add(R.id.main_container, map_fragment, "1")
                    .hide(settings_fragment)
                    .hide(warning_fragment)
                    .hide(map_fragment)
                    .show(mine_fragment)
                    .commit();
            Log.d(TAG,"main activity get intent and restart");
            navigation.setSelectedItemId(R.id.navigation_mine);
            active = mine_fragment;
        }


    }

    /**
     * Returns the queue from the most recent onCreate; callers get null if no MainActivity has
     * been created yet.
     */
    public static RequestQueue getQueue(){
        return queue;
    }


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each known tab hides the current fragment, shows its own and records it as active;
            // returning true marks the item as selected, while an unknown id returns false and
            // leaves both the selection and the fragments unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_status:
                    fm.beginTransaction().hide(active).show(map_fragment).commit();
                    active = map_fragment;
                    return true;

                case R.id.navigation_service:
                    fm.beginTransaction().hide(active).show(warning_fragment).commit();
                    active = warning_fragment;
                    return true;

                case R.id.navigation_settings:
                    fm.beginTransaction().hide(active).show(settings_fragment).commit();
                    active = settings_fragment;
                    return true;

                case R.id.navigation_mine:
                    fm.beginTransaction().hide(active).show(mine_fragment).commit();
                    active = mine_fragment;
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // onCreate always adds four new fragment instances, so letting the manager restore the old
        // ones as well would stack duplicates in main_container.
        super.onSaveInstanceState(savedState);
        // Drop the saved fragment state so fragments are not restored
        savedState.putParcelable("android:support:fragments", null);
    }


}
