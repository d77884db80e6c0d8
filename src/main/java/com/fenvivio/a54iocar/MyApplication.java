/*
 * Sets up the process once at start: it initializes the LitePal database and a Volley queue, sets
 * the cloud URL prefix and derives a device id. That id is the Wi-Fi MAC, else the wlan0 interface
 * address, else a UUID built from build properties, and it is stored on the Phone record with id
 * 1. changeLang then records the system language on that record, posts any explicit language
 * choice to the cloud, and overrides the resource locale. onConfigurationChanged repeats those
 * steps after a system change, and static accessors hand out the Wi-Fi manager and application
 * context set in onCreate.
 */
package com.fenvivio.a54iocar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvivio.a54iocar.data.Phone;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.litepal.LitePal;

public class MyApplication extends Application{

    /**
     * Separate from the static queue that MainActivity creates; this one carries only the language
     * requests sent from changeLang.
     */
    private RequestQueue queue;
    private ToolFunctions myToolFunctions;

    private Locale locale = null;
    private static Context context;
    private static WifiManager wifiManager;

    private static String TAG = "WusApplication";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeSystemLang(newConfig);
        // Assumes the Phone record with id 1 exists, which onCreate guarantees by saving one on
        // first launch.
        Phone thisPhone = LitePal.find(Phone.class, 1);
        // After the system change is recorded, the user's stored choice is applied again on top of
        // the new configuration.
        changeLang(thisPhone.getLanguage());
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Scans the interfaces for one named wlan0, case-insensitive, and formats each address byte as
     * two uppercase hex digits joined by colons, e.g. bytes 0x0A, 0x1B give "0A:1B". A null
     * address returns an empty string, while no wlan0 or any exception returns the same
     * 02:00:00:00:00:00 value that onCreate treats as unusable.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }

                    // Drops the trailing colon left by the loop; an empty byte array leaves the
                    // builder empty and returns "".
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Builds the nine-character string "35" followed by the last digit of the length of each of
     * seven build fields, e.g. a MODEL of length 12 contributes "2". Its hashCode becomes the
     * UUID's high bits and the serial's hashCode the low bits, so identical build values and
     * serial always give the same id.
     */
    public static String getUniquePsuedoID() {
        // Build a pseudo id from the device build information
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = null;
        // Reflection failure, or a null SERIAL value whose toString throws, falls through to the
        // fixed "serial" string, so a UUID is still returned.
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial"; // some value
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must precede every LitePal.find and save below.
        LitePal.initialize(this);

        queue = Volley.newRequestQueue(this);
        myToolFunctions = new ToolFunctions();
        // Set before changeLang at the end of onCreate builds its request URL through
        // ToolFunctions.getUrlPrefix.
        myToolFunctions.setUrlPrefix("https://carcloud.example/Car/");

        context = getApplicationContext();

        String device_unique_id = null;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Connection info is read before the toggle below, which enables and then immediately
        // disables the radio, leaving it off as it was found.
        WifiInfo wusWifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();

        if(wifiManager != null && !wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
            wifiManager.setWifiEnabled(false);
        }

        // Fallback chain: the WifiInfo MAC, then getMacAddr when that is null or the
        // 02:00:00:00:00:00 value, then the pseudo UUID when getMacAddr also gives that value or
        // "". If no WifiInfo is available, the id stays null.
        if(wusWifiInfo != null){
            device_unique_id = wusWifiInfo.getMacAddress();

            if(device_unique_id == null || device_unique_id.equals("02:00:00:00:00:00")){
                device_unique_id = getMacAddr();
                if(device_unique_id.equals("02:00:00:00:00:00") || device_unique_id.equals("")){
                    device_unique_id = getUniquePsuedoID();
                }
            }
        }
        //we just need this data from phone list ,so find it by id
        Phone thisPhone = LitePal.find(Phone.class,1);

        // An existing record keeps its stored address unless it holds the zero address string, so
        // a saved id stays the same across launches; a missing record is created with the id just
        // derived.
        if(thisPhone != null) {

            if (thisPhone.getMacAddress().equals("00:00:00:00:00:00")) {
                thisPhone.setMacAddress(device_unique_id);
                thisPhone.save();
            }
        }else{
            //mean the first time starting the app in this phone
            thisPhone = new Phone();
            thisPhone.setMacAddress(device_unique_id);
            thisPhone.save();
        }

        // Applies the language stored on the record, whether the record was loaded or newly
        // created.
        changeLang(thisPhone.getLanguage());

    }

    // Stores the system language (1 simplified Chinese, 2 traditional Chinese, 3 English) on the phone record
    public void changeSystemLang(Configuration config){
        //get system default language
        Phone thisPhone = LitePal.find(Phone.class,1);

        int androidSystemLang;

        // Example: zh-TW stores 2, zh-CN stores 1, fr-FR stores 3; the value is saved at once so
        // later reads of the record see it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (config.getLocales().get(0).getLanguage().equals("zh")) {
                if (config.getLocales().get(0).getCountry().equals("TW"))androidSystemLang = 2; else androidSystemLang = 1;
            } else androidSystemLang = 3;
        } else {
            if (config.locale.getLanguage().equals("zh")) {
                if (config.locale.getCountry().equals("TW")) androidSystemLang = 2;else androidSystemLang = 1;
            } else androidSystemLang = 3;
        }

        thisPhone.setSystemLanguage(androidSystemLang);
        thisPhone.save();
    }

    /**
     * Always records the system language first. A type of 0 returns before sending anything or
     * touching resources; types 1 to 3 post the choice to the cloud and then switch the resource
     * locale.
     */
    public void changeLang(int changeLangType) {

        // 0 = follow system; 1 simplified Chinese; 2 traditional Chinese; 3 English
        Configuration config = getBaseContext().getResources().getConfiguration();

        changeSystemLang(config);

        int systemLanguage;
        if(changeLangType != 0){
            systemLanguage = changeLangType;
        }else{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(config.getLocales().get(0) == Locale.CHINESE) systemLanguage = 1; else {
                    if (config.getLocales().get(0) == Locale.TAIWAN) systemLanguage = 2;
                }
            } else {
                if(config.locale == Locale.CHINESE) systemLanguage = 1; else {
                    if (config.locale == Locale.TAIWAN) systemLanguage = 2;
                }
            }
            return;
        }
        //careful!! the following is no mention to change to the lang, it write for the cloud , sending new language setting to cloud!
        String set_language_pm = "dev_uid=" + myToolFunctions.getMacAddress() +
                "&language=" +systemLanguage;

        // Uses the same languageSet endpoint and body shape as MainActivity; the response and any
        // error are only logged.
        WusJsonObjectRequest setCloudLanguage = new WusJsonObjectRequest(Request.Method.POST,ToolFunctions.getUrlPrefix()+ "languageSet", set_language_pm,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        });

        queue.add(setCloudLanguage);

        //here below will change the app language
        int currentLangType = changeLangType; // we choose language

        //get now system lang type
        Locale locale = Locale.getDefault();

        // The override is built on a copy, so the live configuration object is not changed before
        // updateConfiguration applies the copy.
        Configuration conf = new Configuration(config);
        Locale myLocale = null;

        // 1 maps to zh_CN, 2 to zh_TW and 3 to en, and each also becomes the JVM default locale; a
        // value above 3 leaves the copy unchanged, so the current configuration is applied again.
        switch (currentLangType){
            case 0:
                //do not need to more information here
                break;
            case 1:// chinese means simple chinese
                myLocale = new Locale("zh","CN");
                Locale.setDefault(myLocale);
                // setLocale exists from API 17; older versions take the public locale field
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(myLocale);
                }else{
                    conf.locale =myLocale;
                }
                break;
            case 2:
                myLocale = new Locale("zh","TW");
                Locale.setDefault(myLocale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(myLocale);
                }else{
                    conf.locale =myLocale;
                }

                break;
            case 3:
                myLocale = new Locale("en");
                Locale.setDefault(myLocale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(myLocale);
                }else{
                    conf.locale =myLocale;
                }
                break;
        }

        // Applied to the base context's resources, so later resource lookups through this
        // application use the chosen locale.
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reads a separate preference keyed by the locale_lang string resource, with "" when it is
     * unset; it does not consult the Phone record used by changeLang.
     */
    public String getLang() {
        SharedPreferences sharedPrefsAll = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = sharedPrefsAll.getString(getString(R.string.locale_lang), "");
        return lang;
    }


    /**
     * Assigned in onCreate; returns null if read before the application has been created.
     */
    public static Context getAppContext() {
        return MyApplication.context;
    }

}
