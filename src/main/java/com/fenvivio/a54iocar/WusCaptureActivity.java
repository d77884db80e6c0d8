package com.fenvivio.a54iocar;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen that WusMineFragment hands to IntentIntegrator. It returns the scanned
 * text to the car list, which checks its format and asks the cloud about it.
 */
public class WusCaptureActivity extends CaptureActivity {
}
