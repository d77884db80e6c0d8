package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import carcloud.CarCloud;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would, against the car cloud stand-in, and prints what
 * the screen shows. Not a test: run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dcloud.data=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        CarCloud cloud = CarCloud.start(Paths.get(System.getProperty("cloud.data", "stubs/cloud/cars.json")));
        // MyApplication has started and written the production address: point the setting at the
        // stand-in, and plain-http calls to outside hosts (the weather service) through it.
        new ToolFunctions().setUrlPrefix(cloud.urlPrefix());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.port()));
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenvivio.a54iocar", "com.fenvivio.a54iocar.MainActivity");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Volley answers arrive on the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("cloud " + cloud.urlPrefix() + " asked carlistShow: " + cloud.lastRequest("carlistShow"));
        print(controller.get());
        controller.pause().stop().destroy();
        cloud.stop();
    }

    private static void print(Activity activity) {
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
