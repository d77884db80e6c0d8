/*
 * Shows the serial passed in as carSerialNumber and offers two actions: open WusCarSettings with
 * it as carSerial, or open WusAddNewCar with it as carSerialNumber.
 */
package com.fenvivio.a54iocar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class WusScanedAdminQrcode extends FragmentActivity {
    TextView adminSerialNumber;
    String carSerial;
    Button carSettings;
    Button addToMyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_scan_admin_qrcode);

        adminSerialNumber = (TextView)findViewById(R.id.adminSerialNumber);
        // A missing extra gives null, and the label then shows empty text.
        carSerial = getIntent().getStringExtra("carSerialNumber");
        adminSerialNumber.setText(carSerial);

        carSettings = (Button)findViewById(R.id.car_settings);
        carSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //在这里处理车辆的设定
                Intent carSettingsIntent = new Intent(WusScanedAdminQrcode.this, WusCarSettings.class);
                carSettingsIntent.putExtra("carSerial", carSerial);
                startActivity(carSettingsIntent);
            }
        });

        addToMyList = (Button)findViewById(R.id.addToMyList);
        addToMyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //在这里处理将车加入我的车
                Intent addNewCarIntent = new Intent(WusScanedAdminQrcode.this, WusAddNewCar.class);
                addNewCarIntent.putExtra("carSerialNumber", carSerial);
                // Started without a request code, so no newCarId comes back to this activity.
                startActivity(addNewCarIntent);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only delegates; results from both launched activities are not used here.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
