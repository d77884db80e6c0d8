/*
 * Handler that, for a message whose what is 1, calls refreshTime on the WusWeatherLayout it was
 * built with. It holds the layout only through a weak reference, so a message that arrives after
 * the layout has been collected does nothing.
 */
package com.fenvivio.a54iocar.utils;

import android.os.Handler;
import android.os.Message;

import com.fenvivio.a54iocar.WusWeatherLayout;

import java.lang.ref.WeakReference;

public class RefreshWeatherLayoutHandler extends Handler {
    private final WeakReference<WusWeatherLayout> myWeatherLayout;

    public RefreshWeatherLayoutHandler(WusWeatherLayout weatherLayout){
        myWeatherLayout = new WeakReference<>(weatherLayout);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WusWeatherLayout savedView = myWeatherLayout.get();
        if(msg.what == 1 && savedView!=null){
            savedView.refreshTime();
        }
    }
}
