package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * A server on loopback that keeps every call waiting: release() passes the waiting calls, and
     * all later ones, on to the cloud and hands back its answers; close() drops the waiting ones
     * unanswered, so their callers see a network error.
     */
    protected final class Held implements AutoCloseable {
        private final ServerSocket server = new ServerSocket(0);
        /** Each call: its socket, its request line and its body. */
        private final List<Object[]> waiting = new CopyOnWriteArrayList<>();
        private final List<String> seen = new CopyOnWriteArrayList<>();
        private boolean released;
        private final AtomicInteger passed = new AtomicInteger();

        Held() throws IOException {
            Thread taker = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        take(server.accept());
                    } catch (IOException closed) {
                        // the server or the call was closed
                    }
                }
            });
            taker.setDaemon(true);
            taker.start();
        }

        private void take(Socket call) throws IOException {
            InputStream in = call.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("call ended early");
                }
                head.write(b);
            }
            String text = head.toString("ISO-8859-1");
            Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
            byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
            for (int n = 0; n < body.length; ) {
                int read = in.read(body, n, body.length - n);
                if (read < 0) {
                    throw new IOException("call ended early");
                }
                n += read;
            }
            Object[] held = {call, text.substring(0, text.indexOf('\r')), body};
            synchronized (this) {
                seen.add((String) held[1]);
                if (released) {
                    pass(held);
                } else {
                    waiting.add(held);
                }
            }
        }

        String urlPrefix() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/Car/";
        }

        int port() {
            return server.getLocalPort();
        }

        /** How many calls have come whose request line holds the given text. */
        int count(String part) {
            return (int) seen.stream().filter(line -> line.contains(part)).count();
        }

        synchronized void release() {
            released = true;
            for (Object[] held : waiting) {
                pass(held);
            }
            waiting.clear();
        }

        /** Waits until every call seen so far has had the cloud's answer handed back. */
        void answered() {
            until("held calls answered", () -> passed.get() == seen.size());
            settle();
        }

        private void pass(Object[] held) {
            try (Socket call = (Socket) held[0]) {
                String path = ((String) held[1]).split(" ")[1];
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + cloud.port() + path)
                        .openConnection(java.net.Proxy.NO_PROXY);
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write((byte[]) held[2]);
                }
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    answer.write(b);
                }
                OutputStream out = call.getOutputStream();
                out.write(("HTTP/1.1 " + c.getResponseCode() + " OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + answer.size() + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                answer.writeTo(out);
                out.flush();
            } catch (IOException gaveUp) {
                // the caller stopped waiting
            }
            passed.incrementAndGet();
        }

        @Override
        public synchronized void close() throws IOException {
            server.close();
            for (Object[] held : waiting) {
                ((Socket) held[0]).close();
            }
        }
    }

    /** Closes the screen, as the system does when the user leaves it or it is recreated. */
    protected void close(Activity screen) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Whether a retry prompt has been shown since the test began. */
    protected boolean retryWasShown() {
        String retry = string(R.string.communicate_server_retry_confirm);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof ProgressDialog) && message(dialog).startsWith(retry)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a progress dialog is still up. */
    protected boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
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
