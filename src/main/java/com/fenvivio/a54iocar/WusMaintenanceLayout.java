/*
 * Builds and refreshes a maintenance panel showing the current car's battery voltage and charge
 * step, error code, power state, anti-theft lock state and signal icon. init inflates
 * maintenance_layout, keeps its views in fields and fills them from ToolFunctions values and the
 * stored Car row. refreshMaintenanceLayout later rewrites the same views from ToolFunctions alone,
 * so init must run first. Both methods map voltage to one of eight charge steps, using one
 * threshold table for car type "T4QP" and another for every other type, while the public setters
 * overwrite single views directly.
 */
package com.fenvivio.a54iocar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.android.volley.RequestQueue;

import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * init returns a separately inflated view rather than adding children to this LinearLayout, and
 * every view field points into that returned view.
 */
public class WusMaintenanceLayout extends LinearLayout{
    /**
     * Set only by refreshMaintenanceLayout; init reads the voltage into its own local of the same
     * name and leaves this field as it was.
     */
    private float latestBatteryVol;

    TextView batteryVoltage;
    TextView errorCode;

    ImageView batteryImage;
    TextView batteryPercent;

    ImageView powerStateImage;
    ImageView antiThiefStateImage;
    ImageView signalStrengthImage;

    /**
     * Raw error code read during init; 0 and 1 are both shown as OK.
     */
    Integer errorCodeText;
    View view;
    private ToolFunctions myToolFunctions;
    String TAG="WusMaintenanceLayout";

    RequestQueue queue;
    public WusMaintenanceLayout(Context context) {
        super(context);
        myToolFunctions=new ToolFunctions();
        queue=MainActivity.queue;
    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to a parent
     * itself. Voltage and error code come from ToolFunctions, while car type and the power and
     * anti-theft flags come from the stored Car row. The signal icon keeps the layout's own image
     * until refreshMaintenanceLayout sets it.
     */
    public View init(ViewGroup rootView){
        float latestBatteryVol=myToolFunctions.getBatteryVol();
        LayoutInflater inflater=LayoutInflater.from(getContext());
        view = inflater.inflate(R.layout.maintenance_layout, rootView,false);

        batteryImage = (ImageView) view.findViewById(R.id.maintenance_battery_picture);
        batteryPercent = (TextView) view.findViewById(R.id.maintenance_battery_percentage);
        Car nowCar;
        List<Car> carList;
        // Fetches at most one Car row whose carId matches the current car id, passed as a string
        // argument; when nothing matches, a new Car() supplies the values read below.
        carList=LitePal.where("carId = ?",myToolFunctions.getCurrentCarId()+"").limit(1).find(Car.class);
        if(carList.size()==0)
            nowCar=new Car();
        else
            nowCar=carList.get(0);
        String carType=nowCar.getCarType();
        Boolean carPowerState = nowCar.getCarPowerState();
        Boolean antiThiefState = nowCar.getAntiThiefState();
        batteryVoltage = (TextView) view.findViewById(R.id.maintenance_battery_voltage);
        // Locale.US gives a dot as decimal separator and two decimals, so 24.5 shows as 24.50 with
        // no unit, unlike the V-suffixed text written on refresh.
        batteryVoltage.setText(String.format(Locale.US,"%.2f",latestBatteryVol));

        errorCode=(TextView)view.findViewById(R.id.maintenance_error_code);
        errorCodeText=myToolFunctions.getErrorCode();
        // Codes 0 and 1 both count as no error; any other value, e.g. 7, is printed as its number.
        if((errorCodeText==0)||(errorCodeText==1))
            errorCode.setText(String.format(Locale.US,"%s","OK"));
        else
            errorCode.setText(String.format(Locale.US,"%d",errorCodeText));

        powerStateImage = (ImageView) view.findViewById(R.id.maintenance_picture1);
        antiThiefStateImage = (ImageView) view.findViewById(R.id.maintenance_picture3);
        // picture2 holds the signal icon and picture3 the anti-theft icon, so the id numbers
        // differ from the field order.
        signalStrengthImage = (ImageView) view.findViewById(R.id.maintenance_picture2);
        if(carPowerState)powerStateImage.setImageResource(R.drawable.poweron);
        else powerStateImage.setImageResource(R.drawable.poweroff);

        if(antiThiefState)antiThiefStateImage.setImageResource(R.drawable.lock);
        else antiThiefStateImage.setImageResource(R.drawable.lock_disabled);

        // Each step is a half-open range [low, high), so a value on a bound lands in the upper
        // step. For example, a T4QP at 25.0 V is below 25.3 but at least 24.66, giving 62.5%,
        // while any other type at 25.0 V is at least 24.4 and shows 100%.
        if(carType.equals("T4QP")) {
            if (latestBatteryVol >= 26.59) {
                batteryPercent.setText(R.string.battery_percent_100);
                batteryImage.setImageResource(R.drawable.battery100);
            }else if(latestBatteryVol >= 25.94 && latestBatteryVol < 26.59){
                batteryPercent.setText(R.string.battery_percent_87_5);
                batteryImage.setImageResource(R.drawable.battery87);
            }else if(latestBatteryVol >= 25.3 && latestBatteryVol < 25.94){
                batteryPercent.setText(R.string.battery_percent_75);
                batteryImage.setImageResource(R.drawable.battery75);
            }else if(latestBatteryVol >= 24.66 && latestBatteryVol < 25.3){
                batteryPercent.setText(R.string.battery_percent_62_5);
                batteryImage.setImageResource(R.drawable.battery62);
            }else if(latestBatteryVol >= 24.09 && latestBatteryVol < 24.66){
                batteryPercent.setText(R.string.battery_percent_50);
                batteryImage.setImageResource(R.drawable.battery50);
            }else if(latestBatteryVol >= 23.67 && latestBatteryVol < 24.09){
                batteryPercent.setText(R.string.battery_percent_37_5);
                batteryImage.setImageResource(R.drawable.battery37);
            }else if(latestBatteryVol >= 22.89 && latestBatteryVol < 23.67){
                batteryPercent.setText(R.string.battery_percent_25);
                batteryImage.setImageResource(R.drawable.battery25);
            }else if(latestBatteryVol < 22.89){
                batteryPercent.setText(R.string.battery_percent_12_5);
                batteryImage.setImageResource(R.drawable.battery12);
            }
        }else{
            // Steps here lie 0.3 to 0.85 V apart; e.g. 22.0 V is below 22.1 and at least 21.6, so
            // it shows 37.5%.
            if (latestBatteryVol >= 24.4) {
                batteryPercent.setText(R.string.battery_percent_100);
                batteryImage.setImageResource(R.drawable.battery100);
            }else if(latestBatteryVol >= 24.0 && latestBatteryVol < 24.4){
                batteryPercent.setText(R.string.battery_percent_87_5);
                batteryImage.setImageResource(R.drawable.battery87);
            }else if(latestBatteryVol >= 23.15 && latestBatteryVol < 24.0){
                batteryPercent.setText(R.string.battery_percent_75);
                batteryImage.setImageResource(R.drawable.battery75);
            }else if(latestBatteryVol >= 22.6 && latestBatteryVol < 23.15){
                batteryPercent.setText(R.string.battery_percent_62_5);
                batteryImage.setImageResource(R.drawable.battery62);
            }else if(latestBatteryVol >= 22.1 && latestBatteryVol < 22.6){
                batteryPercent.setText(R.string.battery_percent_50);
                batteryImage.setImageResource(R.drawable.battery50);
            }else if(latestBatteryVol >= 21.6 && latestBatteryVol < 22.1){
                batteryPercent.setText(R.string.battery_percent_37_5);
                batteryImage.setImageResource(R.drawable.battery37);
            }else if(latestBatteryVol >= 21.3 && latestBatteryVol < 21.6){
                batteryPercent.setText(R.string.battery_percent_25);
                batteryImage.setImageResource(R.drawable.battery25);
            }else if(latestBatteryVol < 21.3){
                batteryPercent.setText(R.string.battery_percent_12_5);
                batteryImage.setImageResource(R.drawable.battery12);
            }
        }
        return view;
    }

    /**
     * These setters must only be called after init, because the view fields are null until init
     * assigns them.
     */
    public void setBatteryImage(int resId){
        batteryImage.setImageResource(resId);

    }
    public void setBatteryPercent(String batteryPercentText){
        batteryPercent.setText(batteryPercentText);
    }
    public void setBatteryVoltage(String batteryVoltageText){
        batteryVoltage.setText(batteryVoltageText);
    }
    public void setErrorCode(String errorCodeTextString){
        errorCode.setText(errorCodeTextString);
    }
    public void setPowerStateImage(int res){
        powerStateImage.setImageResource(res);
    }
    public void setAntiThiefStateImage(int res){
        antiThiefStateImage.setImageResource(res);
    }
    public void setSignalStrengthImage(int res){
        signalStrengthImage.setImageResource(res);
    }
    /**
     * Re-reads every value from ToolFunctions, including power state, anti-theft state and car
     * type, instead of the stored Car row init uses, and updates the existing views in place.
     */
    public void refreshMaintenanceLayout(){
        latestBatteryVol=myToolFunctions.getBatteryVol();
        // Same rule as init: 0 or 1 shows OK, anything else its decimal value.
        if((myToolFunctions.getErrorCode()==0)||(myToolFunctions.getErrorCode()==1))
            setErrorCode("OK");
        else
            setErrorCode(String.valueOf(myToolFunctions.getErrorCode()));
        // Concatenating a float gives its shortest decimal form, e.g. 24.5 becomes 24.5V rather
        // than the two-decimal text init writes.
        setBatteryVoltage(latestBatteryVol+"V");

        //refresh carPowerState & signalStrength
        if(myToolFunctions.getCarPowerState()){
            setPowerStateImage(R.drawable.poweron);
            // The time difference is compared in milliseconds, and -1 means no data time is known,
            // which falls through to the disabled icon.
            long timeDiff=myToolFunctions.calLastDataTimeDiffer();
            if(timeDiff!=-1&&timeDiff<10*60*1000){ //假设10分钟没有更新，则认为信号较差
                // With recent data the icon also depends on bits 0xc, values 4 and 8, of the
                // emergency code: either bit set disables it, e.g. code 5 gives 5 & 12 = 4, so
                // wifi_disabled.
                if((myToolFunctions.getEmergencyCode()&0xc)==0)
                    setSignalStrengthImage(R.drawable.wifi);
                else
                    setSignalStrengthImage(R.drawable.wifi_disabled);
            }
            else {
                setSignalStrengthImage(R.drawable.wifi_disabled);
            }
        }
        else{  //当关机状态的时候
            setPowerStateImage(R.drawable.poweroff);
            long timeDiff=myToolFunctions.calLastDataTimeDiffer();
            // While powered off the freshness window is 7200000 ms, i.e. two hours, instead of the
            // ten minutes used when powered on; the emergency-code bit test is the same.
            if(timeDiff!=-1&&timeDiff<7200000L){
                if(((myToolFunctions.getEmergencyCode()&0xc)==0))
                    setSignalStrengthImage(R.drawable.wifi);
                else
                    setSignalStrengthImage(R.drawable.wifi_disabled);

            }
            else
                setSignalStrengthImage(R.drawable.wifi_disabled);


        }

        if(myToolFunctions.getAntiThiefState())
            setAntiThiefStateImage(R.drawable.lock);
        else setAntiThiefStateImage(R.drawable.lock_disabled);
        // Same two tables as init, but the car type comes from ToolFunctions here; e.g. a T4QP at
        // 26.0 V is at least 25.94 and below 26.59, so it shows 87.5%.
        if(myToolFunctions.getCarType().equals("T4QP")) {
            if (latestBatteryVol >= 26.59) {
                batteryPercent.setText(R.string.battery_percent_100);
                batteryImage.setImageResource(R.drawable.battery100);
            }else if(latestBatteryVol >= 25.94 && latestBatteryVol < 26.59){
                batteryPercent.setText(R.string.battery_percent_87_5);
                batteryImage.setImageResource(R.drawable.battery87);
            }else if(latestBatteryVol >= 25.3 && latestBatteryVol < 25.94){
                batteryPercent.setText(R.string.battery_percent_75);
                batteryImage.setImageResource(R.drawable.battery75);
            }else if(latestBatteryVol >= 24.66 && latestBatteryVol < 25.3){
                batteryPercent.setText(R.string.battery_percent_62_5);
                batteryImage.setImageResource(R.drawable.battery62);
            }else if(latestBatteryVol >= 24.09 && latestBatteryVol < 24.66){
                batteryPercent.setText(R.string.battery_percent_50);
                batteryImage.setImageResource(R.drawable.battery50);
            }else if(latestBatteryVol >= 23.67 && latestBatteryVol < 24.09){
                batteryPercent.setText(R.string.battery_percent_37_5);
                batteryImage.setImageResource(R.drawable.battery37);
            }else if(latestBatteryVol >= 22.89 && latestBatteryVol < 23.67){
                batteryPercent.setText(R.string.battery_percent_25);
                batteryImage.setImageResource(R.drawable.battery25);
            }else if(latestBatteryVol < 22.89){
                batteryPercent.setText(R.string.battery_percent_12_5);
                batteryImage.setImageResource(R.drawable.battery12);
            }
        }else{
            if (latestBatteryVol >= 24.4) {
                batteryPercent.setText(R.string.battery_percent_100);
                batteryImage.setImageResource(R.drawable.battery100);
            }else if(latestBatteryVol >= 24.0 && latestBatteryVol < 24.4){
                batteryPercent.setText(R.string.battery_percent_87_5);
                batteryImage.setImageResource(R.drawable.battery87);
            }else if(latestBatteryVol >= 23.15 && latestBatteryVol < 24.0){
                batteryPercent.setText(R.string.battery_percent_75);
                batteryImage.setImageResource(R.drawable.battery75);
            }else if(latestBatteryVol >= 22.6 && latestBatteryVol < 23.15){
                batteryPercent.setText(R.string.battery_percent_62_5);
                batteryImage.setImageResource(R.drawable.battery62);
            }else if(latestBatteryVol >= 22.1 && latestBatteryVol < 22.6){
                batteryPercent.setText(R.string.battery_percent_50);
                batteryImage.setImageResource(R.drawable.battery50);
            }else if(latestBatteryVol >= 21.6 && latestBatteryVol < 22.1){
                batteryPercent.setText(R.string.battery_percent_37_5);
                batteryImage.setImageResource(R.drawable.battery37);
            }else if(latestBatteryVol >= 21.3 && latestBatteryVol < 21.6){
                batteryPercent.setText(R.string.battery_percent_25);
                batteryImage.setImageResource(R.drawable.battery25);
            }else if(latestBatteryVol < 21.3){
                batteryPercent.setText(R.string.battery_percent_12_5);
                batteryImage.setImageResource(R.drawable.battery12);
            }
        }
    }
}
