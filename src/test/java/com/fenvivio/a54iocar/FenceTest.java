/*
 * Tests the geofences of car 1001: the overview list in WusFenceOverviewActivity, adding and
 * editing in WusAddNewFence on a Google map, deleting, the five-fence limit, name checks, radius
 * units and syncing with the cloud. post() writes to the cloud directly as a second client would,
 * so a test can arrange or change cloud fences without the app knowing. Tests compare two views of
 * the same data: rows() gives "name radius" as shown, and stored() gives "name radius cloudId" as
 * kept in LitePal VirtualFence rows. The overview is reached through the car list, so every test
 * starts MainActivity first.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.VirtualFence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FenceTest extends AppTest {

    /** Test setup: a fence call posted straight to the cloud stand-in, as another phone would. */
    private void post(String endpoint, String form) throws IOException {
        // Proxy.NO_PROXY keeps any system proxy out of the request. The form is joined raw behind
        // this phone's dev_uid, so callers must pass values that need no URL encoding.
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.urlPrefix() + endpoint).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("dev_uid=" + me() + "&" + form).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // getInputStream waits for the reply and throws IOException on an error status; the
            // body is drained and dropped.
            while (in.read() >= 0) { }
        }
    }

    private void cloudFence(String name, double distance) throws IOException {
        // Every fence made this way sits at 24.5, 121.5, with its distance given as the cloud
        // stores it.
        post("fenceAdd", "ser_id=1001&rule_name=" + name + "&lat=24.5&long=121.5&distance=" + distance);
    }

    /** Starts the app and opens the fences of car 1001 with its row's fence button, as the user does. */
    private WusFenceOverviewActivity openFences() {
        WusFenceOverviewActivity fences = launch(WusFenceOverviewActivity.class, fenceIntent());
        // Waits for the fence list reply before any rows are read.
        answered("fencelistShow");
        return fences;
    }

    private Intent fenceIntent() {
        MainActivity main = startMain();
        answered("carlistShow");
        RecyclerView cars = main.findViewById(R.id.carList);
        View row = null;
        for (int i = 0; i < cars.getChildCount(); i++) {
            // Picks the row by its shown name; if none matches, row stays null and the click
            // throws.
            if (text(cars.getChildAt(i), R.id.carNameButton).equals("Car1001")) row = cars.getChildAt(i);
        }
        row.findViewById(R.id.carListFenceButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The fence button passes the tracker id as carSerId.
        assertEquals("1001", intent.getStringExtra("carSerId"));
        return intent;
    }

    private RecyclerView list(Activity fences) {
        RecyclerView rv = fences.findViewById(R.id.carFenceOverviewRecycler);
        // An exact measure and layout bind the rows as child views so they can be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** The rows the user sees: "name radius". */
    private List<String> rows(Activity fences) {
        RecyclerView rv = list(fences);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            shown.add(text(rv.getChildAt(i), R.id.fenceRuleName) + " " + text(rv.getChildAt(i), R.id.fenceRadius));
        }
        return shown;
    }

    /** The local fences of car 1001: "name radius cloudId". */
    private List<String> stored() {
        List<String> all = new ArrayList<>();
        for (VirtualFence f : LitePal.where("carSerId = ?", "1001").find(VirtualFence.class)) {
            // getCircleRadius is a float, so stored values read like "5.0"; the last field is the
            // cloud's fence id.
            all.add(f.getRuleName() + " " + f.getCircleRadius() + " " + f.getRuleCloudId());
        }
        return all;
    }

    /** The user leaves the overview for another screen and comes back to it. */
    private void backTo(Activity fences, List<String> expected) {
        // Instrumentation calls pause then resume, as leaving and returning would. The wait ends
        // once no progress dialog shows and the rows match.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(fences);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(fences);
        until("rows " + expected, () -> !progressShowing() && rows(fences).equals(expected));
    }

    private WusAddNewFence openAdd(Activity fences) {
        fences.findViewById(R.id.addNewFenceButton).performClick();
        Intent add = shadowOf(fences).getNextStartedActivity();
        assertEquals("1001", add.getStringExtra("carSerId"));
        // The add button opens the same screen with addNewFence set to true.
        assertTrue(add.getBooleanExtra("addNewFence", false));
        return launch(WusAddNewFence.class, add);
    }

    private GoogleMap map(WusAddNewFence screen) {
        // The array lets the callback hand back the map; it holds a map only if getMapAsync called
        // back before returning.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private void save(WusAddNewFence screen, String name, int steps) {
        ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).setProgress(steps);
        ((EditText) screen.findViewById(R.id.ruleNameEditText)).setText(name);
        screen.findViewById(R.id.saveFenceRuleButton).performClick();
    }

    @Test
    public void addAFenceFromTheCarList() throws IOException {
        WusFenceOverviewActivity fences = openFences();
        assertEquals(Collections.emptyList(), rows(fences));
        WusAddNewFence screen = openAdd(fences);
        GoogleMap map = map(screen);
        // The marker starts at the screen's default position for a new fence.
        assertEquals(new LatLng(25.0375465, 121.562244), map.getMarkers().get(0).getPosition());
        View mapView = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // A tap, sent as a bare ACTION_UP away from the centre, moves the marker, and the circle
        // follows it.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f + 120, mapView.getHeight() / 2f - 80, 0));
        LatLng centre = map.getMarkers().get(0).getPosition();
        assertNotEquals(new LatLng(25.0375465, 121.562244), centre);
        assertEquals(centre, map.getCircles().get(0).getCenter());

        save(screen, "Home", 5);
        // 5 steps show as "5" and, in the default unit, draw a 5000 m circle.
        assertEquals("5", text(screen.getWindow().getDecorView(), R.id.currentRadiusTextview));
        assertEquals(5000, map.getCircles().get(0).getRadius(), 0);
        answered("fenceAdd");
        Map<String, String> sent = cloud.lastRequest("fenceAdd");
        assertEquals(me(), sent.get("dev_uid"));
        assertEquals("1001", sent.get("ser_id"));
        assertEquals("Home", sent.get("rule_name"));
        assertEquals(String.valueOf(centre.latitude), sent.get("lat"));
        assertEquals(String.valueOf(centre.longitude), sent.get("long"));
        // The distance sent is the steps divided by 1.6: 5 / 1.6 = 3.125.
        assertEquals("3.125", sent.get("distance"));
        assertTrue(screen.isFinishing());
        backTo(fences, Arrays.asList("Home 5"));
        // The reload stores radius 5.0 (3.125 * 1.6) with cloud id 1.
        assertEquals(Arrays.asList("Home 5.0 1"), stored());
        // Clicking a row opens the editor on that fence's name and centre.
        list(fences).getChildAt(0).performClick();
        WusAddNewFence edit = launch(WusAddNewFence.class, shadowOf(fences).getNextStartedActivity());
        assertEquals("Home", text(edit.getWindow().getDecorView(), R.id.ruleNameEditText));
        assertEquals(centre, map(edit).getMarkers().get(0).getPosition());

        // A same-named fence of car 1002 is stored separately and leaves car 1001's fences
        // unchanged.
        post("fenceAdd", "ser_id=1002&rule_name=Home&lat=22.6&long=120.3&distance=1.25");
        launch(WusFenceOverviewActivity.class, new Intent().putExtra("carSerId", "1002"));
        until("car 1002's Home stored", () -> LitePal.where("ruleName = ?", "Home").find(VirtualFence.class).size() == 2);
        assertEquals(Arrays.asList("Home 5.0 1"), stored());
    }

    @Test
    public void editAFence() throws IOException {
        cloudFence("Home", 3.125);
        WusFenceOverviewActivity fences = openFences();
        list(fences).getChildAt(0).performClick();
        Intent edit = shadowOf(fences).getNextStartedActivity();
        assertEquals("1001", edit.getStringExtra("carSerId"));
        assertEquals("Home", edit.getStringExtra("fenceRuleName"));
        // The radius travels as the string "5", from 3.125 * 1.6.
        assertEquals("5", edit.getStringExtra("circleRadius"));
        assertFalse(edit.getBooleanExtra("addNewFence", true));
        WusAddNewFence screen = launch(WusAddNewFence.class, edit);
        assertEquals("Home", text(screen.getWindow().getDecorView(), R.id.ruleNameEditText));
        assertEquals(new LatLng(24.5, 121.5), map(screen).getMarkers().get(0).getPosition());
        assertEquals(5000, map(screen).getCircles().get(0).getRadius(), 0);

        // 2 steps are sent as 2 / 1.6 = 1.25, and the centre is kept.
        save(screen, "Park&Ride=1%", 2);
        answered("fenceUpdate");
        Map<String, String> sent = cloud.lastRequest("fenceUpdate");
        // The update addresses the fence by its cloud id.
        assertEquals("1", sent.get("id"));
        assertEquals("Park&Ride=1%", sent.get("rule_name"));
        assertEquals("1.25", sent.get("distance"));
        assertEquals("24.5", sent.get("lat"));
        assertTrue(screen.isFinishing());
        backTo(fences, Arrays.asList("Park&Ride=1% 2"));
        assertEquals(Arrays.asList("Park&Ride=1% 2.0 1"), stored());
    }

    @Test
    public void deleteAFence() throws IOException {
        cloudFence("Home", 3.125);
        cloudFence("Work", 1.25);
        WusFenceOverviewActivity fences = openFences();
        // Cloud distances of 3.125 and 1.25 show as 5 and 2.
        assertEquals(Arrays.asList("Home 5", "Work 2"), rows(fences));
        list(fences).getChildAt(0).findViewById(R.id.fenceDeleteButton).performClick();
        assertEquals(string(R.string.confirm_before_delete_fence), message(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answered("fenceDel");
        assertEquals("1", cloud.lastRequest("fenceDel").get("id"));
        until("row gone", () -> rows(fences).equals(Arrays.asList("Work 2")));
        // The remaining fence keeps its cloud id 2.
        assertEquals(Arrays.asList("Work 2.0 2"), stored());
    }

    @Test
    public void atMostFiveFences() throws IOException {
        for (String name : new String[] {"A", "B", "C", "D", "E"}) cloudFence(name, 1.25);
        WusFenceOverviewActivity fences = openFences();
        assertEquals(5, rows(fences).size());
        fences.findViewById(R.id.addNewFenceButton).performClick();
        // With five fences, the add button starts nothing.
        assertNull(shadowOf(fences).getNextStartedActivity());
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() throws IOException {
        cloudFence("Home", 3.125);
        // The setup request is kept, so an equal lastRequest later proves no new fenceAdd was
        // sent.
        Map<String, String> setup = cloud.lastRequest("fenceAdd");
        WusAddNewFence screen = openAdd(openFences());
        // An empty name and an existing name are both refused on the phone with an alert.
        save(screen, "", 2);
        assertEquals(string(R.string.fenceRuleNameEmptyWarn), message(latestAlert()));
        save(screen, "Home", 2);
        assertEquals(string(R.string.fenceRuleNameConflictWarn), message(latestAlert()));
        settle();
        assertEquals(setup, cloud.lastRequest("fenceAdd"));
        assertFalse(screen.isFinishing());

        // the cloud refuses the fence: this phone was taken off the car meanwhile
        post("userDel", "del_uid=" + me() + "&ser_id=1001");
        // "Work" now reaches the cloud but is refused there, and the screen stays open.
        save(screen, "Work", 2);
        until("refused", () -> "Work".equals(cloud.lastRequest("fenceAdd").get("rule_name")));
        settle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aResumeWhileTheListLoadsKeepsItsRowsAndOneSpinner() throws IOException {
        cloudFence("Home", 3.125);
        WusFenceOverviewActivity fences = openFences();
        try (Held held = new Held()) {
            tools.setUrlPrefix(held.urlPrefix());
            // Each pause and resume sends one more fencelistShow while held; the loop waits for
            // each one before the next.
            for (int i = 1; i <= 2; i++) {
                ShadowInstrumentation.getInstrumentation().callActivityOnPause(fences);
                ShadowInstrumentation.getInstrumentation().callActivityOnResume(fences);
                int asked = i;
                until("reload " + i + " sent", () -> held.count("fencelistShow") >= asked);
            }
            // While reloads are pending, the old row still opens its fence.
            list(fences).getChildAt(0).performClick();
            assertEquals("Home", shadowOf(fences).getNextStartedActivity().getStringExtra("fenceRuleName"));
            held.release();
            held.answered();
        }
        // Once the reloads are answered, the rows are not doubled and no progress dialog is left.
        assertEquals(Arrays.asList("Home 5"), rows(fences));
        assertFalse(progressShowing());
    }

    /** Unit 1 (metric) sends steps / 1.6 and stores DISTANCE * 1.6; unit 2 sends the steps and keeps whole DISTANCEs. */
    @Test
    public void radiusUnits() throws IOException {
        // Unit 2 is set before the app loads.
        tools.setUnit(2);
        cloudFence("Whole", 3);
        cloudFence("Part", 2.5);
        WusFenceOverviewActivity fences = openFences();
        // In unit 2 the whole distance 3 is kept as 3, while 2.5 is not whole and becomes 2.5 *
        // 1.6 = 4.
        assertEquals(Arrays.asList("Whole 3", "Part 4"), rows(fences));
        assertEquals(Arrays.asList("Whole 3.0 1", "Part 4.0 2"), stored());

        WusAddNewFence screen = openAdd(fences);
        // In unit 2 one step draws 1600 m, and 5 steps draw 8000 m.
        assertEquals(1600, map(screen).getCircles().get(0).getRadius(), 0);
        save(screen, "Miles&Km", 5);
        assertEquals(8000, map(screen).getCircles().get(0).getRadius(), 0);
        answered("fenceAdd");
        // The steps are sent unconverted, as "5.0".
        assertEquals("5.0", cloud.lastRequest("fenceAdd").get("distance"));
        assertEquals("Miles&Km", cloud.lastRequest("fenceAdd").get("rule_name"));

        tools.setUnit(1);
        // Back in unit 1, Whole's 3 becomes 4.8 and shows as 5, Part stays 4, and Miles&Km becomes
        // 5 * 1.6 = 8.
        backTo(fences, Arrays.asList("Whole 5", "Part 4", "Miles&Km 8"));
        assertEquals(4.8f, LitePal.where("ruleName = ?", "Whole").find(VirtualFence.class).get(0).getCircleRadius(), 0.001f);
    }

    @Test
    public void theListFollowsTheCloud() throws IOException {
        cloudFence("A", 1.25);
        cloudFence("B", 1.25);
        WusFenceOverviewActivity fences = openFences();
        assertEquals(Arrays.asList("A 2", "B 2"), rows(fences));
        // Behind the app's back, fence 1 is renamed and widened, fence 2 is deleted, and C is
        // added as id 3.
        post("fenceUpdate", "id=1&rule_name=A2&lat=24.5&long=121.5&distance=2.5");
        post("fenceDel", "id=2");
        cloudFence("C", 3.125);
        // On return A2 shows 2.5 * 1.6 = 4 and C shows 3.125 * 1.6 = 5, with cloud ids 1 and 3.
        backTo(fences, Arrays.asList("A2 4", "C 5"));
        assertEquals(Arrays.asList("A2 4.0 1", "C 5.0 3"), stored());

        post("fenceDel", "id=1");
        post("fenceDel", "id=3");
        // With no fences left both lists are empty, and the cover view gets MATCH_PARENT height.
        backTo(fences, Collections.emptyList());
        assertEquals(Collections.emptyList(), stored());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                fences.findViewById(R.id.carFenceOverviewCover).getLayoutParams().height);
    }

    private boolean retryShown() {
        // The loading ProgressDialog is also a dialog, so it is excluded; only another showing
        // dialog counts as the retry.
        return !(latestDialog() instanceof ProgressDialog) && latestDialog() != null && latestDialog().isShowing();
    }

    @Test
    public void aNetworkErrorOffersARetry() throws IOException {
        cloudFence("Home", 3.125);
        // The prefix is kept so it can be set back after cloudUnreachable.
        String prefix = cloud.urlPrefix();
        // The intent is taken while the cloud still answers, because the car list must load to
        // provide it.
        Intent open = fenceIntent();
        cloudUnreachable();
        WusFenceOverviewActivity fences = launch(WusFenceOverviewActivity.class, open);
        until("retry dialog", this::retryShown);
        assertEquals(string(R.string.communicate_server_retry_confirm), message(latestAlert()));
        // The prefix is restored before Retry so the reload succeeds.
        tools.setUrlPrefix(prefix);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("rows", () -> rows(fences).equals(Arrays.asList("Home 5")));

        cloudUnreachable();
        WusFenceOverviewActivity again = launch(WusFenceOverviewActivity.class, open);
        until("retry dialog", this::retryShown);
        // Cancelling the retry after a failed load closes the overview.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until("finished", again::isFinishing);
    }
}
