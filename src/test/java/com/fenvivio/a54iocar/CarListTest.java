/*
 * Exercises the car list on MainActivity's "4" tab under Robolectric. It covers how the list
 * copies the trackers the cloud gives for this phone into LitePal Car rows and the current car id,
 * how a scanned QR code leads through scanCheck to WusAddNewCar and userAdd, and how rows are
 * selected and deleted. cars() seeds six trackers whose ownership depends on the running test's
 * name, so the test method names are part of the setup. Helpers turn the list into a string such
 * as "Car1001*,Car1002", feed scanner results back as activity results and read Car rows straight
 * from LitePal. Requests are checked per endpoint through cloud.lastRequest.
 */
package com.fenvivio.a54iocar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.SharedViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarListTest extends AppTest {

    /**
     * JUnit fills this public rule before each test, which lets cars() read the running method's
     * name. Renaming a test that starts with "fiveCars" or "noCar" changes the seed it gets.
     */
    @Rule
    public TestName test = new TestName();

    /** Trackers 1001-1006 with keys KEY<id>ABC; the first two are mine (five for fiveCars*, none for noCar*). */
    @Override
    protected String cars() {
        String name = test.getMethodName();
        // fiveCarsStopTheScanOutsideDeveloperMode gets 5 and
        // noCarInTheCloudClearsLocalCarsAndRestartsOnce gets 0. Every other test gets 2.
        int mine = name.startsWith("fiveCars") ? 5 : name.startsWith("noCar") ? 0 : 2;
        StringBuilder all = new StringBuilder();
        for (int id = 1001; id <= 1006; id++) {
            // With mine at 2, trackers 1001 and 1002 list this phone as their only user, and 1003
            // to 1006 list nobody. Tracker 1003 is free to scan in every test except the fiveCars
            // ones.
            String[] users = id < 1001 + mine ? new String[] {me()} : new String[0];
            // The first entry opens the array and each later one adds a comma. The replace turns
            // KEY<id> into KEY<id>ABC, so a scan with key KEY1003ABC matches and one with
            // KEY1003XYZ does not.
            all.append(all.length() == 0 ? "[" : ",").append(car(id, "T4QP", users).replace("KEY" + id, "KEY" + id + "ABC"));
        }
        return all + "]";
    }

    private WusMineFragment mine(MainActivity main) {
        return (WusMineFragment) main.getSupportFragmentManager().findFragmentByTag("4");
    }

    private RecyclerView list(MainActivity main) {
        // Measuring and laying out at an exact 1080x1920 binds the adapter's rows into child
        // views. Without it, getChildCount and findViewHolderForAdapterPosition could find no
        // rows.
        RecyclerView list = mine(main).getView().findViewById(R.id.carList);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows as the user sees them, e.g. "Car1001*,Car1002" (* marks the ticked, current car). */
    private String rows(MainActivity main) {
        RecyclerView list = list(main);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildAdapterPosition(row) == RecyclerView.NO_POSITION) {
                continue; // leaving by animation
            }
            // The tick is judged by the resource the drawable was built from. Only
            // ic_check_box_black_24dp earns the "*"; any other image leaves the row plain.
            int tick = shadowOf(((ImageView) row.findViewById(R.id.show_selected_car)).getDrawable()).getCreatedFromResId();
            // Names are joined with commas in child order, so the string also checks the order,
            // and an empty list gives "".
            rows.append(rows.length() == 0 ? "" : ",").append(text(row, R.id.carNameButton))
                    .append(tick == R.drawable.ic_check_box_black_24dp ? "*" : "");
        }
        return rows.toString();
    }

    private void showsRows(MainActivity main, String rows) {
        // Waits instead of asserting once, because the rows fill in after the cloud replies; the
        // label carries the expected string.
        until("rows " + rows, () -> rows.equals(rows(main)));
    }

    private View row(MainActivity main, int position) {
        // The position must already be laid out: findViewHolderForAdapterPosition gives null
        // otherwise, and reading itemView then throws.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private MainActivity startLoaded() {
        MainActivity main = startMain();
        until("car list", () -> !latestDialog().isShowing()); // the loading dialog goes with the reply
        settle();
        return main;
    }

    private AlertDialog alert(int message) {
        until(string(message), () -> {
            Dialog d = latestDialog();
            // A missing or hidden dialog yields no text, so the wait continues until a showing
            // dialog carries exactly this message. The alert is then fetched again as an
            // AlertDialog so its buttons can be used.
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && string(message).equals(text.getText().toString());
        });
        return latestAlert();
    }

    private String toastAfter(int shownBefore) {
        // Comparing with a count taken before the action stops an older toast with the same text
        // from passing as this action's answer.
        until("toast", () -> ShadowToast.shownToastCount() > shownBefore);
        return ShadowToast.getTextOfLatestToast();
    }

    private IntentForResult clickScan(MainActivity main) {
        // Granting CAMERA first sends the click straight to the scanner;
        // scanAsksForTheCameraPermission covers the path without the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mine(main).getView().findViewById(R.id.scanQrCode).performClick();
        // Returns null when the click started nothing, which is what happens with five cars
        // outside developer mode.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Scans the code as the scanner returns it; gives the number of toasts shown before. */
    private int scan(MainActivity main, String code) {
        IntentForResult scanner = clickScan(main);
        assertEquals(WusCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The toast count is taken before the result arrives, so toastAfter only accepts a toast
        // that this scan caused.
        int toasts = ShadowToast.shownToastCount();
        // The scanned text comes back under the "SCAN_RESULT" extra with RESULT_OK.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return toasts;
    }

    /** Scans the free tracker 1003 and gives WusAddNewCar's start (ret 0 of scanCheck). */
    private IntentForResult scanNewCar(MainActivity main) {
        // Under the default seed, 1003 has no user and its key carries the ABC suffix, so
        // scanCheck accepts it and the add-car screen opens.
        scan(main, "CAR1003-KEY1003ABC");
        // peek leaves the started activity in place, so the get on the next line can still take
        // it.
        until("add-car screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private Car local(int carId) {
        // A null result means there is no local row for that carId; the merge and delete tests
        // rely on this.
        return LitePal.where("carId = ?", "" + carId).find(Car.class).stream().findFirst().orElse(null);
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void carListMirrorsTheCloudAndSelectsTheFirstCar() {
        MainActivity main = startLoaded();
        showsRows(main, "Car1001*,Car1002");
        // The first listed car becomes current, matching the ticked row.
        assertEquals(1001, tools.getCurrentCarId());
        assertEquals("Car1002", local(1002).getDisplayCarName());
        // The list is requested with this phone's id as dev_uid.
        assertEquals(me(), cloud.lastRequest("carlistShow").get("dev_uid"));
    }

    @Test
    public void carListMergeRenamesDeletesAndReselects() {
        // Local rows are seeded before the start: 1002 with an outdated name, and 9999, which the
        // cloud does not list.
        Car renamed = new Car();
        renamed.setCarId(1002);
        renamed.setDisplayCarName("Old");
        renamed.save();
        Car gone = new Car();
        gone.setCarId(9999);
        gone.save();
        tools.setCurrentCarId(9999); // no longer in the cloud: the first listed car takes over
        // Uses startMain without waiting for the loading dialog; showsRows does the waiting here.
        MainActivity main = startMain();
        showsRows(main, "Car1001*,Car1002");
        assertEquals(1001, tools.getCurrentCarId());
        assertEquals("Car1002", local(1002).getDisplayCarName());
        // The merge deletes the local row the cloud no longer lists, and the check above shows the
        // cloud's name replaced "Old".
        assertNull(local(9999));
    }

    @Test
    public void noCarInTheCloudClearsLocalCarsAndRestartsOnce() {
        Car stale = new Car();
        stale.setCarId(1001);
        stale.save();
        MainActivity main = startLoaded();
        // With mine at 0 no tracker lists this phone, so the stale local 1001 is deleted and the
        // current car id drops to 0.
        assertNull(local(1001));
        assertEquals(0, tools.getCurrentCarId());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // The emptied list restarts MainActivity through an intent carrying this action.
        assertEquals("com.54tek.54iocar.REFRESH_MAP", restart.getAction());
        // after the restart only the default car is left: no further restart
        MainActivity again = launch(MainActivity.class, restart);
        until("car list", () -> !latestDialog().isShowing());
        settle();
        // Null here shows the second, again empty, load started nothing, and the list shows no
        // rows.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("", rows(again));
    }

    @Test
    public void carListNetworkErrorOffersRetry() throws Exception {
        // The cloud is made unreachable before the start, so the first carlistShow fails and the
        // retry alert appears.
        cloudUnreachable();
        MainActivity main = startMain();
        AlertDialog retry = alert(R.string.communicate_server_retry_confirm);
        // The reachable prefix is restored before OK, so the retried request gets an answer and
        // the rows appear.
        tools.setUrlPrefix(cloud.urlPrefix());
        ok(retry);
        showsRows(main, "Car1001*,Car1002");
    }

    @Test
    public void addCarByQrCode() {
        MainActivity main = startLoaded();
        IntentForResult add = scanNewCar(main);
        // The scanned serial, the tracker id and the "1" flag reach WusAddNewCar as string extras.
        assertEquals("CAR1003", add.intent.getStringExtra("carSerialNumber"));
        assertEquals("1003", add.intent.getStringExtra("carCloudId"));
        assertEquals("1", add.intent.getStringExtra("carIdentify"));
        WusAddNewCar screen = launch(WusAddNewCar.class, add.intent);
        assertEquals("CAR1003", text(screen.getWindow().getDecorView(), R.id.carKey));
        ((EditText) screen.findViewById(R.id.myName)).setText("Tom");
        ((EditText) screen.findViewById(R.id.displayCarName)).setText("Blue");
        screen.findViewById(R.id.saveNewCar).performClick();
        answered("userAdd");
        Map<String, String> sent = cloud.lastRequest("userAdd");
        // All four form fields are checked as one joined string, so a mismatch shows every value
        // at once.
        assertEquals("Tom|Blue|1003|" + me(), sent.get("name") + "|" + sent.get("car_info") + "|" + sent.get("ser_id") + "|" + sent.get("dev_uid"));
        assertTrue(screen.isFinishing());
        assertEquals("Blue", local(1003).getDisplayCarName());
        // A car added through a scan is stored locally with admin set.
        assertTrue(local(1003).getAdmin());
        // The screen's result code and data are handed back to main by hand, because the test has
        // to route activity results itself.
        shadowOf(main).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The new car is added as the last row and becomes the ticked, current car.
        showsRows(main, "Car1001,Car1002,Blue*");
        assertEquals(1003, tools.getCurrentCarId());
    }

    @Test
    public void scanAsksForTheCameraPermission() {
        MainActivity main = startLoaded();
        View scan = mine(main).getView().findViewById(R.id.scanQrCode);
        // The first click is answered with a denial and the second with a grant, in that order.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            scan.performClick();
            PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
            Intent question = shadowOf(main).getNextStartedActivityForResult().intent; // the system's answer comes back
            // The answer comes back as the result of that request, carrying the permission names
            // and grant results in the standard request-permissions extras.
            shadowOf(main).receiveResult(question, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer}));
        }
        assertEquals(string(R.string.camera_permission_denied_warning), ShadowToast.getTextOfLatestToast());
        // Exactly one toast was shown: the denial warned once, and the grant showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        // The scanner is started only after the grant.
        assertEquals(WusCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void fiveCarsStopTheScanOutsideDeveloperMode() {
        MainActivity main = startLoaded();
        showsRows(main, "Car1001*,Car1002,Car1003,Car1004,Car1005");
        // At five cars the click starts nothing and shows max_cars_warning instead.
        assertNull(clickScan(main));
        assertTrue(alert(R.string.max_cars_warning).isShowing());
        // A developer flag of 1 lifts the limit, so the same click now opens the scanner.
        tools.setDevUserFlag(1);
        assertEquals(WusCaptureActivity.class.getName(), clickScan(main).intent.getComponent().getClassName());
    }

    @Test
    public void qrCodeFormatRule() {
        MainActivity main = startLoaded();
        String key = "0123456789";
        // These codes are refused: a 6-character and a 21-character serial, a 9-character and an
        // 11-character key, an extra dash, a space instead of the dash, a non-ASCII letter, a
        // trailing newline and the empty string.
        for (String bad : new String[] {"ABCDEF-" + key, "A".repeat(21) + "-" + key, "ABCDEFG-012345678",
                "ABCDEFG-" + key + "A", "ABC-DEFG-" + key, "ABCDEFG " + key, "ABCDÉFG-" + key, "ABCDEFG-" + key + "\n", ""}) {
            // The bad code is passed as the assertion message, so a failure names its case.
            assertEquals(bad, string(R.string.incorrect_qrcode_warning), toastAfter(scan(main, bad)));
        }
        // These codes are accepted: serials of 7 and 20 characters, and one mixing lower case,
        // digits and underscores, each with a 10-character key.
        for (String good : new String[] {"ABCDEFG-" + key, "A".repeat(20) + "-" + key, "ab_CD12-ab_CD_1234"}) {
            // They pass the format check but name no known tracker, so scanCheck answers with
            // car_qrcode_expired; the serial sent is the part before the dash.
            assertEquals(good, string(R.string.car_qrcode_expired), toastAfter(scan(main, good)));
            assertEquals(good.split("-")[0], cloud.lastRequest("scanCheck").get("ser"));
        }
        int toasts = ShadowToast.shownToastCount(); // a cancelled scan: nothing to say
        // A cancelled scan carries no data, so null is passed as the result intent.
        shadowOf(main).receiveResult(clickScan(main).intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void scanCheckRefusals() {
        MainActivity main = startLoaded();
        // 1001 already lists this phone, so it gets car_repeat. A wrong key for the free 1003 and
        // an unknown tracker both get car_qrcode_expired.
        assertEquals(string(R.string.car_repeat), toastAfter(scan(main, "CAR1001-KEY1001ABC")));
        assertEquals(string(R.string.car_qrcode_expired), toastAfter(scan(main, "CAR1003-KEY1003XYZ")));
        assertEquals(string(R.string.car_qrcode_expired), toastAfter(scan(main, "CAR9999-KEY9999ABC")));
        // The last check sent the serial, the full key and this phone's id as ser, key and
        // dev_uid.
        assertEquals("CAR9999|KEY9999ABC|" + me(), cloud.lastRequest("scanCheck").get("ser") + "|"
                + cloud.lastRequest("scanCheck").get("key") + "|" + cloud.lastRequest("scanCheck").get("dev_uid"));
        // None of the refusals opened the add-car screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void addCarScreenChecksNamesAndRetries() throws Exception {
        MainActivity main = startLoaded();
        WusAddNewCar screen = launch(WusAddNewCar.class, scanNewCar(main).intent);
        EditText name = screen.findViewById(R.id.myName);
        EditText carName = screen.findViewById(R.id.displayCarName);
        View save = screen.findViewById(R.id.saveNewCar);
        // Saving with both fields empty warns about the name first.
        save.performClick();
        assertEquals(string(R.string.name_empty_warning), ShadowToast.getTextOfLatestToast());
        // The spaces are dropped as they are typed, while &, = and % stay, as the joined check
        // after the car name shows.
        name.setText("T o m&Co");
        save.performClick();
        assertEquals(string(R.string.car_name_empry_warning), ShadowToast.getTextOfLatestToast());
        carName.setText("Blue Car=100%");
        assertEquals("Tom&Co|BlueCar=100%", name.getText() + "|" + carName.getText());
        // The cloud is broken only now, so the save fails but the earlier warnings did not touch
        // the network.
        cloudUnreachable();
        save.performClick();
        AlertDialog retry = alert(R.string.communicate_server_retry_confirm);
        // No userAdd has reached the cloud yet, so this retry follows the first attempt failing.
        assertNull(cloud.lastRequest("userAdd"));
        tools.setUrlPrefix(cloud.urlPrefix());
        ok(retry);
        answered("userAdd");
        Map<String, String> sent = cloud.lastRequest("userAdd");
        // The retried request sends both names unchanged, keeping &, = and % in the form values.
        assertEquals("Tom&Co|BlueCar=100%|1003", sent.get("name") + "|" + sent.get("car_info") + "|" + sent.get("ser_id"));
        // The screen's result carries the new car's id as an int extra.
        assertEquals(1003, shadowOf(screen).getResultIntent().getIntExtra("newCarId", 0));
    }

    @Test
    public void aFailureAfterTheAddCarScreenClosedIsDropped() throws Exception {
        MainActivity main = startLoaded();
        WusAddNewCar screen = launch(WusAddNewCar.class, scanNewCar(main).intent);
        ((EditText) screen.findViewById(R.id.myName)).setText("Tom");
        ((EditText) screen.findViewById(R.id.displayCarName)).setText("Beetle");
        // Held keeps the userAdd pending while the screen closes. Leaving the try block closes
        // held, and the failure that follows must not show a retry on the finished screen.
        try (Held held = new Held()) {
            tools.setUrlPrefix(held.urlPrefix());
            screen.findViewById(R.id.saveNewCar).performClick();
            until("sent", () -> held.count("userAdd") > 0);
            close(screen);
        }
        settle();
        assertFalse(retryWasShown());
    }

    @Test
    public void aQuietReloadDuringTheFirstLoadTakesItsDialogAway() throws Exception {
        try (Held held = new Held()) {
            tools.setUrlPrefix(held.urlPrefix());
            MainActivity main = startMain();
            // Waits for the first list request to be pending before the selection changes.
            until("first load sent", () -> held.count("carlistShow") > 0);
            // the selection changes, as the map tab does when the car is gone
            ViewModelProviders.of(main).get(SharedViewModel.class).changeCarId(1002);
            until("quiet reload sent", () -> held.count("carlistShow") > 1);
            // The held requests are released and answered, after which the list shows 1001 ticked.
            held.release();
            held.answered();
            showsRows(main, "Car1001*,Car1002");
        }
        // After both loads end, no progress dialog is left showing.
        assertFalse(progressShowing());
    }

    @Test
    public void selectAnotherCarMovesTheMapToIt() {
        MainActivity main = startLoaded();
        showsRows(main, "Car1001*,Car1002");
        // Clicking the second row selects 1002, which makes the map tab ask for that car's last
        // point and warnings.
        row(main, 1).performClick();
        until("map asks for car 1002", () -> "1002".equals(cloud.lastRequest("lastpointGet").get("ser_id"))
                && "1002".equals(cloud.lastRequest("warnlistGet").get("ser_id")));
        settle(); // the list reloads: the choice stays
        showsRows(main, "Car1001,Car1002*");
        assertEquals(1002, tools.getCurrentCarId());
        // The map tab is the fragment under tag "1", and its header names the selected car.
        View map = main.getSupportFragmentManager().findFragmentByTag("1").getView();
        assertEquals("Car1002", text(map, R.id.userDefinedCarName));
    }

    @Test
    public void deleteTheSelectedCar() {
        MainActivity main = startLoaded();
        showsRows(main, "Car1001*,Car1002");
        // This is the delete button of the ticked first row.
        row(main, 0).findViewById(R.id.carListDeleteButton).performClick();
        ok(alert(R.string.confirm_before_delete_car));
        shadowOf(Looper.getMainLooper()).idle(); // the click is handed on
        assertNull(local(1001)); // gone at once, before the cloud answers
        answered("userDel");
        Map<String, String> sent = cloud.lastRequest("userDel");
        // Deleting your own car sends this phone's id both as the caller and as the user being
        // removed.
        assertEquals(me() + "|" + me() + "|1001", sent.get("dev_uid") + "|" + sent.get("del_uid") + "|" + sent.get("ser_id"));
        showsRows(main, "Car1002*"); // the selection was reset, then the reload took the first car left
        assertNull(local(1001));
        assertEquals(1002, tools.getCurrentCarId());
    }

    @Test
    public void deleteKeepsTheSelectionOfOtherCarsAndCancelKeepsTheCar() {
        MainActivity main = startLoaded();
        showsRows(main, "Car1001*,Car1002");
        row(main, 1).findViewById(R.id.carListDeleteButton).performClick();
        // Cancelling the confirmation sends no userDel.
        alert(R.string.confirm_before_delete_car).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(cloud.lastRequest("userDel"));
        row(main, 1).findViewById(R.id.carListDeleteButton).performClick();
        ok(alert(R.string.confirm_before_delete_car));
        answered("userDel");
        // Deleting the unticked car keeps 1001 ticked and current.
        showsRows(main, "Car1001*");
        assertNull(local(1002));
        assertEquals(1001, tools.getCurrentCarId());
    }
}
