/*
 * Shows the car_settings layout and watches its vibration check box; each toggle only writes a
 * debug log line naming the new state, and the checked value is neither stored nor sent anywhere
 * in this code.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class WusCarSettings extends Activity {
    CheckBox vibrationEnable;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_settings);
        vibrationEnable = findViewById(R.id.vibration_enable);
        vibrationEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("carSettings", "check box checked");
                } else {
                    Log.d("carSettings", "check box unchecked");
                }
            }
        });
    }
}
