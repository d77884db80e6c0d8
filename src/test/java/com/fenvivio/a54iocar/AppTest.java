package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvivio.a54iocar.utils.ToolFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import carcloud.CarCloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs the app as the phone would: MyApplication has started, the car cloud stand-in runs
 * on loopback with the trackers that cars() gives, and the server-address setting and the JVM's
 * http proxy point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected CarCloud cloud;
    /** A loopback port where nothing listens. */
    private int closedPort;
    protected final ToolFunctions tools = new ToolFunctions();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** The cloud's trackers, a JSON array in the data-file format of the stand-in. */
    protected String cars() {
        return "[" + car(1001, "T4QP", me()) + "," + car(1002, "M4P7", me()) + "]";
    }

    /** A tracker with serial CAR&lt;id&gt; and key KEY&lt;id&gt;, bound to the given users. */
    protected static String car(int id, String type, String... users) {
        StringBuilder bound = new StringBuilder();
        for (String user : users) {
            bound.append(bound.length() == 0 ? "" : ",").append("{\"dev_uid\":\"").append(user)
                    .append("\",\"name\":\"N").append(bound.length()).append("\",\"relationship\":\"Friend\",\"car_info\":\"Car")
                    .append(id).append("\"}");
        }
        return "{\"id\":" + id + ",\"serial\":\"CAR" + id + "\",\"key\":\"KEY" + id + "\",\"type\":\"" + type
                + "\",\"points\":[],\"warnings\":[],\"users\":[" + bound + "]}";
    }

    protected String me() {
        return tools.getMacAddress();
    }

    @Before
    public void startCloud() throws Exception {
        Path data = folder.newFile("cars.json").toPath();
        Files.write(data, ("{\"cars\":" + cars() + "}").getBytes("UTF-8"));
        cloud = CarCloud.start(data);
        tools.setUrlPrefix(cloud.urlPrefix());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.port()));
        // https goes to a closed loopback port: no outside host (the test server, Firebase's
        // installations service) is reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @After
    public void stopAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
    }

    /** Points the server-address setting where nothing listens, so every call fails to connect. */
    protected void cloudUnreachable() {
        tools.setUrlPrefix("http://127.0.0.1:" + closedPort + "/Car/");
    }

    protected MainActivity startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenvivio.a54iocar", MainActivity.class.getName());
        return launch(MainActivity.class, launch);
    }

    /** Starts an activity from an intent, as the system would hand it on. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Lets Volley's answers arrive on the main looper until the condition holds. */
    protected void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the cloud has answered a call to the endpoint. */
    protected void answered(String endpoint) {
        until(endpoint, () -> cloud.lastRequest(endpoint) != null);
        settle();
    }

    /** Idles the main looper for a short while so that pending answers are delivered. */
    protected void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String string(int id, Object... args) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        return args.length == 0 ? app.getString(id) : app.getString(id, args);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
