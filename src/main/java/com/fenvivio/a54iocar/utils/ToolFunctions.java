/*
 * Helper methods over LitePal-stored settings. A Phone record with id 1 holds app-wide preferences
 * such as the URL prefix, alarm flags, language, units and the currently selected car id. A Car
 * record picked by that id holds per-vehicle state. Most Phone accessors create and save a fresh
 * Phone when id 1 is missing and then return its defaults; setters write the field and save. Car
 * accessors all go through safelyFindCurrentCar, which first reads the current car id from the
 * Phone. The class also checks and splits QR strings, URL-encodes text, requests permissions,
 * measures data age and applies the stored language.
 */
package com.fenvivio.a54iocar.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.data.Phone;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.litepal.LitePal;

public class ToolFunctions {
    /**
     * Log tag shared by the static and instance methods.
     */
    private static String TAG = "WusToolFunctions";
    /**
     * getInstance returns the object it is called on, so it creates no shared instance and each
     * new ToolFunctions is separate.
     */
    private ToolFunctions instance = this;
    public ToolFunctions getInstance(){
        return instance;
    }

    /**
     * Returns 0 only when the whole string is 7 to 20 word characters, one hyphen, then exactly 10
     * word characters, and 1 otherwise. For example, "ABC1234-0123456789" gives 0, while
     * "ABC-0123456789" gives 1 because the first part is too short. Null input throws.
     */
    public int FilterQRCodeFormat(String originScanedString){
        String sPattern = "^\\w{7,20}-\\w{10}$";
        if(Pattern.matches(sPattern, originScanedString)){
            return 0;
        }else {
            return 1;
        }
    }

    /**
     * Splits on every hyphen. Because \w excludes '-', a string accepted by FilterQRCodeFormat
     * always yields exactly two parts, e.g. ["ABC1234", "0123456789"]. Unchecked input can yield
     * any number of parts.
     */
    public String [] ParseQRCode(String originScanedString){
        String[] parsedResults = originScanedString.split("-");
        return parsedResults;
    }

    /**
     * Static, unlike the other Phone accessors. When id 1 is missing it saves a new Phone and
     * returns that object's default prefix.
     */
    public static String getUrlPrefix(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getUrlPrefix();
    }

    /**
     * When the record is missing, the new Phone is saved once to create its row and saved again
     * after the prefix is set.
     */
    public void setUrlPrefix(String newUrl) {
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if (thisPhone == null) {
            thisPhone = new Phone();
            thisPhone.save();
        }
        thisPhone.setUrlPrefix(newUrl);
        thisPhone.save();
    }

    public int getReceiveTheftWarning(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone == null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return  thisPhone.getReceiveTheftAlarm();
    }

    public void setReceiveTheftWarning(int switchStatus){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone == null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        thisPhone.setReceiveTheftAlarm(switchStatus);
        thisPhone.save();
    }

    /**
     * Unlike most Phone getters, this one creates no record: when id 1 is absent it logs and
     * returns a fixed placeholder string.
     */
    public String getMacAddress() {
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if (thisPhone!=null) {
            return thisPhone.getMacAddress();
        }else{
            Log.d(TAG,"database not exist detect");
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Requests the permission only when it is not granted and no rationale is due. When a
     * rationale should be shown, nothing happens here. The answer reaches the activity's
     * onRequestPermissionsResult tagged with myRequestNo, which must not be null because it is
     * unboxed.
     */
    public void checkPermission(Activity thisActivity, String requestPermission, Integer myRequestNo) {
        if(ContextCompat.checkSelfPermission(thisActivity,requestPermission)!= PackageManager.PERMISSION_GRANTED){
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, requestPermission);
            if(!shouldProvideRationale){
                // 尚未授权,请求权限进行授权
                ActivityCompat.requestPermissions(thisActivity, new String[]{requestPermission}, myRequestNo);
            }
        }
    }

    /**
     * Each Car getter below reads from whatever safelyFindCurrentCar returns, so it may create a
     * default car as a side effect.
     */
    public float getBatteryVol(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getBatteryVoltage();
    }

    public int getErrorCode(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getControllerErrorNo();
    }

    public int getEmergencyCode(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getEmergencyCode();
    }

    /**
     * Selects which Car every Car accessor uses; a Phone created here returns its default id.
     */
    public int getCurrentCarId(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getCurrentSelectedCarId();
    }

    public int getCarTimeZone(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getWeatherTimezone();
    }

    /**
     * Unlike the getters, a missing Phone is saved only once, after the id is set.
     */
    public void setCurrentCarId(int carId){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if (thisPhone == null) {
            thisPhone = new Phone();
        }
        thisPhone.setCurrentSelectedCarId(carId);
        thisPhone.save();
    }

    /**
     * A missing Phone is built but never saved, so this returns an unsaved object's default and
     * leaves the database unchanged.
     */
    public String getPushUID(){
        Phone thisPhone = LitePal.find(Phone.class,1);
        if (thisPhone == null) {
            thisPhone = new Phone();
        }
        return thisPhone.getPushUID();
    }

    public String getLastDataTime(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getLastDataTime();
    }

    public String getLastLocationTime(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getLastLocationTime();
    }

    public String getLastLat(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getLastLat();
    }

    public String getLastLon(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getLastLon();
    }

    public String getCarName(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getDisplayCarName();
    }

    public String getCarType(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getCarType();
    }

    /**
     * Writes to the current car and saves it; if none existed, the default car created by
     * safelyFindCurrentCar receives the type.
     */
    public void setCarType(String type){
        Car currentCar = safelyFindCurrentCar();
        currentCar.setCarType(type);
        currentCar.save();
    }

    public Boolean getCarPowerState(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getCarPowerState();
    }

    public Boolean getAntiThiefState(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getAntiThiefState();
    }

    public Integer getSignalStrength(){
        Car currentCar = safelyFindCurrentCar();
        return currentCar.getSignalStrength();
    }

    /**
     * Looks up the Car whose carId equals the Phone's current id, keeping at most one row. If none
     * matches, it saves a default Car, points the Phone at id 0 and queries carId 0 again. For
     * example, a current id of 5 with no car 5 leaves the selection at 0. get(0) then needs a car
     * with carId 0 to exist, or it throws.
     */
    private Car safelyFindCurrentCar(){
        List<Car> currentCars = LitePal.where("carId = ?", String.valueOf(getCurrentCarId()))
                .limit(1)
                        .find(Car.class);
        if(currentCars.size()==0){
            new Car().save();
            setCurrentCarId(0);
            currentCars = LitePal.where("carId = ?", String.valueOf(0))
                    .limit(1)
                    .find(Car.class);
        }
        return currentCars.get(0);
    }

    /**
     * Like the getters above, each of these Phone getters creates and saves a default record when
     * id 1 is missing.
     */
    public boolean getMapFollow(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getMapFollow();
    }

    public int getDevUserFlag(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getDevUser();
    }

    public void setDevUserFlag(int mode){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        thisPhone.setDevUser(mode);
        thisPhone.save();
    }

    /**
     * true selects the 24-hour pattern in calLastDataTimeDiffer, and false selects the 12-hour
     * pattern with AM/PM.
     */
    public boolean getTimeMode(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getTimeMode();
    }

    public boolean getVoiceAlarm(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getVoiceAlarm();
    }

    public int getUnit(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getUnit();
    }

    public int getLanguage(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getLanguage();
    }

    public int getSystemLanguage(){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
            thisPhone.save();
        }
        return thisPhone.getSystemLanguage();
    }

    /**
     * These Phone setters build an unsaved Phone when it is missing and save it once after setting
     * the field.
     */
    public void setMapFollow(boolean mapFollow){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setMapFollow(mapFollow);
        thisPhone.save();
    }

    public void setTimeMode(boolean timeMode){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setTimeMode(timeMode);
        thisPhone.save();
    }

    public void setVoiceAlarm(boolean voiceAlarm){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setVoiceAlarm(voiceAlarm);
        thisPhone.save();
    }

    public void setUnit(int unit){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setUnit(unit);
        thisPhone.save();
    }

    public void setLanguage(int language){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setLanguage(language);
        thisPhone.save();
    }

    public void setSystemLanguage(int language){
        Phone thisPhone = LitePal.find(Phone.class, 1);
        if(thisPhone==null){
            thisPhone = new Phone();
        }
        thisPhone.setSystemLanguage(language);
        thisPhone.save();
    }

    /**
     * Null or empty text gives "". The text's bytes in the default charset are decoded as UTF-8,
     * then URLEncoder turns spaces into '+' and other unsafe characters into %XX escapes, e.g. "a
     * b&c" becomes "a+b%26c". Any exception is logged and "" returned.
     */
    public String toURLEncoded(String text) {
        String encoded;
        if (text == null || text.equals(""))  {
            return "";
        }
        try {
            String utf8Text = new String(text.getBytes(), "UTF-8");
            encoded = URLEncoder.encode(utf8Text, "UTF-8");
        }catch (Exception e){
            Log.e(TAG, e.toString());
            return "";
        }
        return encoded;
    }

    /**
     * Returns milliseconds from the current car's last data time to now, e.g. about 90000 when the
     * data is 90 seconds old. Any parse or lookup failure returns -1. A stored time in the future
     * gives a negative value.
     */
    public long calLastDataTimeDiffer(){
        try {
            // Locale.US keeps parsing independent of the device locale. The time is read in the
            // default time zone, in the 24- or 12-hour form the map poll stored it in.
            DateFormat df = new SimpleDateFormat(getTimeMode() ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm:ss a", Locale.US);
            Date lastDataDate = df.parse(getLastDataTime());
            long lastDataTime = lastDataDate.getTime();
            long currentTime = System.currentTimeMillis();
            return currentTime - lastDataTime;
        }
        catch (Exception e){
            Log.d(TAG, "calLastDataTimeDiffer error" + e.toString());
            return -1;
        }
    }

    /**
     * Language 0 means no override, so the method returns and changes nothing. Codes 1, 2 and 3
     * select zh-CN, zh-TW and English. Any other code keeps the current default locale but still
     * applies the configuration.
     */
    public void setLocale(Activity context){
        int lang = getLanguage();
        if(lang == 0){
            return;
        }
        Locale locale = Locale.getDefault();
        switch (lang) {
            case 1:
                locale = new Locale("zh", "CN");
                break;
            case 2:
                locale = new Locale("zh", "TW");
                break;
            case 3:
                locale = new Locale("en");
                break;
        }
        // Copies the current configuration so that only the locale changes, and sets the process
        // default locale so later locale-sensitive formatting agrees.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(locale);
        // Configuration.setLocale exists from API 17, so older versions assign the locale field
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            config.setLocale(locale);
        }else {
            config.locale = locale;
        }
        // Updates the base context's resources, so resources looked up after this call use the new
        // locale.
        context.getBaseContext().getResources()
                .updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
    }
}
