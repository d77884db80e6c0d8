/*
 * Tests the screens reached from a car: WusChangeViewerSettings, whoCanView, theftAlarmSetting,
 * and the admin QR screen with WusCarSettings. Every test first starts MainActivity and waits for
 * carlistShow through main(), then opens a screen from the list or directly with a one-extra
 * intent. The extra key differs by screen: "carSerial", "carSerialId" or "carSerialNumber". Checks
 * read the form last sent to each endpoint through cloud.lastRequest, the texts shown and whether
 * a screen finishes. Failures are produced with cloudUnreachable or Held, and tools.setUrlPrefix
 * points the app back at the cloud before a retry.
 */
package com.fenvivio.a54iocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 8 and 17: viewer settings, who can view, theft alarm, admin QR screen. */
public class CarScreensTest extends AppTest {

    /** Car 1001: this phone is admin, V1 and V2 view it. Car 1002: ADMIN2 is admin, this phone a viewer. */
    @Override
    protected String cars() {
        // Order matters. For 1001 this phone is user 0, named U0, and V1 and V2 become U1 and U2;
        // for 1002 ADMIN2 is U0 and this phone is U1.
        return "[" + tracker(1001, me(), "V1", "V2") + "," + tracker(1002, "ADMIN2", me()) + "]";
    }

    /** A tracker whose users are named U0, U1... in binding order. */
    private static String tracker(int id, String... uids) {
        StringBuilder users = new StringBuilder();
        for (int i = 0; i < uids.length; i++) {
            // Values are pasted into the JSON unescaped, so ids must hold no quote or backslash.
            // Every user gets relationship Friend and car_info Car<id>.
            users.append(i == 0 ? "" : ",").append("{\"dev_uid\":\"").append(uids[i]).append("\",\"name\":\"U")
                    .append(i).append("\",\"relationship\":\"Friend\",\"car_info\":\"Car").append(id).append("\"}");
        }
        // Serial and key are CAR<id> and KEY<id>, with empty points and warnings.
        return "{\"id\":" + id + ",\"serial\":\"CAR" + id + "\",\"key\":\"KEY" + id + "\",\"type\":\"T4QP\","
                + "\"points\":[],\"warnings\":[],\"users\":[" + users + "]}";
    }

    private MainActivity main() {
        MainActivity main = startMain();
        // Waiting for the list reply first means screens opened later find a loaded app and rows
        // to click.
        answered("carlistShow");
        return main;
    }

    private <T extends Activity> T open(Class<T> type, String key, String serial) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, serial));
    }

    private String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void showsSoon(Activity a, int id, String expected) {
        until(expected, () -> expected.equals(shown(a, id)));
    }

    private Intent clickFor(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private View row(RecyclerView list, int position) {
        // A row may bind only after the reply arrives, so its view holder is awaited before use.
        until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AlertDialog retryDialog() {
        String retry = string(R.string.communicate_server_retry_confirm);
        // latestDialog is read afresh on each check, so a dialog that replaces another while
        // waiting is still caught.
        until("retry dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && retry.equals(message(latestDialog())));
        return latestAlert();
    }

    private void closesOnCancel(Activity screen) {
        retryDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the retry after a failed load must close the screen.
        until(screen.getLocalClassName() + " closed", screen::isFinishing);
    }

    private String theftText(int status, int duration) {
        // Status 0 shows no_theft, 1 shows normal, and any other status shows the whole minutes of
        // the duration; for example, 1800 seconds gives 30.
        return status == 0 ? string(R.string.no_theft) : status == 1 ? string(R.string.normal)
                : string(R.string.recover_theft_left_time, duration / 60);
    }

    @Test
    public void viewerSettingsShowTheCloudValuesAndSaveTheEdits() {
        MainActivity main = main();
        // This is the config button of the first row, car 1001.
        View configButton = row(main.findViewById(R.id.carList), 0).findViewById(R.id.carListConfigButton);
        configButton.performClick();
        WusChangeViewerSettings s = launch(WusChangeViewerSettings.class, shadowOf(main).getNextStartedActivity());
        answered("editinfoGet");
        assertEquals("1001", cloud.lastRequest("editinfoGet").get("ser_id"));
        assertEquals("CAR1001", shown(s, R.id.carKey));
        Spinner relationship = s.findViewById(R.id.relationshipSpinner);
        // The relationship, the name U0 and the car name Car1001 come from this phone's entry,
        // loaded through editinfoGet.
        assertEquals("Friend", relationship.getSelectedItem());
        assertEquals("U0", shown(s, R.id.myName));
        assertEquals("Car1001", shown(s, R.id.displayCarName));
        // The admin part shows for 1001, where this phone is the first user.
        assertEquals(View.VISIBLE, s.findViewById(R.id.administratorLayout).getVisibility());

        // Both admin buttons open their screens with the tracker id "1001".
        Intent who = clickFor(s, R.id.whoCanViewButton);
        assertEquals(whoCanView.class.getName(), who.getComponent().getClassName());
        assertEquals("1001", who.getStringExtra("carSerialId"));
        Intent theft = clickFor(s, R.id.theftAlarmSetting);
        assertEquals(theftAlarmSetting.class.getName(), theft.getComponent().getClassName());
        assertEquals("1001", theft.getStringExtra("carSerialId"));

        // Spinner position 2 is sent as "Colleague".
        relationship.setSelection(2);
        ((EditText) s.findViewById(R.id.myName)).setText("Bob&Ann");
        ((EditText) s.findViewById(R.id.displayCarName)).setText("Beetle=1%");
        s.findViewById(R.id.saveNewCar).performClick();
        answered("userUpdate");
        Map<String, String> sent = cloud.lastRequest("userUpdate");
        assertEquals("Colleague", sent.get("relationship"));
        assertEquals("Bob&Ann", sent.get("name"));
        assertEquals("Beetle=1%", sent.get("car_info"));
        assertEquals("1001", sent.get("ser_id"));
        assertEquals(me(), sent.get("dev_uid"));
        // A saved change closes the screen.
        assertTrue(s.isFinishing());
    }

    @Test
    public void whoCanViewListsTheOtherUsersAndRemovesOne() {
        main();
        whoCanView w = open(whoCanView.class, "carSerialId", "1001");
        // The list holds only the other users, U1 and U2, not this phone.
        answered("caruserShow");
        RecyclerView list = w.findViewById(R.id.whoCanViewRecycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("U1", text(row(list, 0), R.id.carViewerName));
        assertEquals("U2", text(row(list, 1), R.id.carViewerName));

        // Deleting the first row asks for confirmation first, then sends userDel with V1 as
        // del_uid.
        row(list, 0).findViewById(R.id.carViewerDeleteButton).performClick();
        assertEquals(string(R.string.confirm_before_delete_viewer), message(latestDialog()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answered("userDel");
        Map<String, String> sent = cloud.lastRequest("userDel");
        assertEquals("V1", sent.get("del_uid"));
        assertEquals("1001", sent.get("ser_id"));
        assertEquals(me(), sent.get("dev_uid"));
        // The row leaves the adapter and U2 moves up to position 0.
        assertEquals(1, list.getAdapter().getItemCount());
        until("U2 first", () -> "U2".equals(text(row(list, 0), R.id.carViewerName)));
    }

    @Test
    public void theftAlarmButtonsSetTheAlarmAndShowIt() {
        main();
        theftAlarmSetting t = open(theftAlarmSetting.class, "carSerialId", "1001");
        showsSoon(t, R.id.displayStatus, string(R.string.normal));
        // Each entry is {button, status sent, duration sent in seconds}. Stop sends 0, normal
        // sends 1, and the three pauses send 2 with 1800, 3600 and 18000.
        int[][] buttons = {{R.id.theft_alarm_stop, 0, 0}, {R.id.theft_alarm_normal, 1, 0},
                {R.id.theft_alarm_30min, 2, 1800}, {R.id.theft_alarm_60min, 2, 3600}, {R.id.theft_alarm_300min, 2, 18000}};
        for (int[] b : buttons) {
            t.findViewById(b[0]).performClick();
            // The shown text follows the status; for example, 3600 seconds shows 60 minutes.
            showsSoon(t, R.id.displayStatus, theftText(b[1], b[2]));
            Map<String, String> sent = cloud.lastRequest("warnFDSet");
            assertEquals(String.valueOf(b[1]), sent.get("status"));
            assertEquals(String.valueOf(b[2]), sent.get("duration"));
            assertEquals("1001", sent.get("ser_id"));
        }
    }

    /** warnFDGet: status 2 shows the whole minutes left until due_time, status 0 the alarm off. */
    @Test
    public void theftAlarmReadsBackAPauseAsMinutesLeft() {
        main();
        theftAlarmSetting t = open(theftAlarmSetting.class, "carSerialId", "1001");
        showsSoon(t, R.id.displayStatus, string(R.string.normal));
        t.findViewById(R.id.theft_alarm_60min).performClick();
        showsSoon(t, R.id.displayStatus, theftText(2, 3600));
        // due_time is whole seconds and some time has passed: 59 whole minutes are left
        showsSoon(open(theftAlarmSetting.class, "carSerialId", "1001"), R.id.displayStatus,
                string(R.string.recover_theft_left_time, 59));
        // Stopping reads back as no_theft on a fresh screen too.
        t.findViewById(R.id.theft_alarm_stop).performClick();
        showsSoon(t, R.id.displayStatus, string(R.string.no_theft));
        showsSoon(open(theftAlarmSetting.class, "carSerialId", "1001"), R.id.displayStatus,
                string(R.string.no_theft));
    }

    /** Car 1002, where this phone is only a viewer; refused changes leave the screens open. */
    @Test
    public void aViewerHasNoAdminPartAndRefusedChangesKeepTheScreen() {
        main();
        WusChangeViewerSettings s = open(WusChangeViewerSettings.class, "carSerial", "1002");
        showsSoon(s, R.id.carKey, "CAR1002");
        // The admin part is hidden for a viewer.
        assertEquals(View.GONE, s.findViewById(R.id.administratorLayout).getVisibility());
        ((EditText) s.findViewById(R.id.myName)).setText("");
        s.findViewById(R.id.saveNewCar).performClick();
        // The empty name is warned about, yet a userUpdate with an empty name is still sent; its
        // refusal leaves the screen open.
        assertEquals(string(R.string.name_empty_warning), ShadowToast.getTextOfLatestToast());
        answered("userUpdate");
        assertEquals("", cloud.lastRequest("userUpdate").get("name"));
        assertFalse(s.isFinishing());

        theftAlarmSetting t = open(theftAlarmSetting.class, "carSerialId", "1002");
        showsSoon(t, R.id.displayStatus, string(R.string.normal));
        t.findViewById(R.id.theft_alarm_30min).performClick();
        // For car 1002 the refused pause clears the status text and keeps the screen open.
        showsSoon(t, R.id.displayStatus, "");
        assertFalse(t.isFinishing());
    }

    @Test
    public void aFailedLoadOffersRetryAndCancelClosesTheScreen() throws Exception {
        main();
        cloudUnreachable();
        // Each screen's first load fails, and cancelling the retry closes it.
        closesOnCancel(open(WusChangeViewerSettings.class, "carSerial", "1001"));
        closesOnCancel(open(whoCanView.class, "carSerialId", "1001"));
        closesOnCancel(open(theftAlarmSetting.class, "carSerialId", "1001"));
    }

    @Test
    public void aFailureAfterTheScreenClosedIsDropped() throws Exception {
        main();
        whoCanView viewers = open(whoCanView.class, "carSerialId", "1001");
        answered("caruserShow");
        View firstViewer = row(viewers.findViewById(R.id.whoCanViewRecycler), 0);
        // Held keeps the delete and each new screen's load pending while every screen is closed.
        // After held closes, no retry may appear.
        try (Held held = new Held()) {
            tools.setUrlPrefix(held.urlPrefix());
            firstViewer.findViewById(R.id.carViewerDeleteButton).performClick();
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until("delete sent", () -> held.count("userDel") > 0);
            close(viewers);
            close(open(WusChangeViewerSettings.class, "carSerial", "1001"));
            close(open(theftAlarmSetting.class, "carSerialId", "1001"));
            close(open(whoCanView.class, "carSerialId", "1001"));
        }
        settle();
        assertFalse(retryWasShown());
    }

    @Test
    public void aFailedTheftAlarmSetOffersRetryAndKeepsTheScreen() throws Exception {
        main();
        theftAlarmSetting t = open(theftAlarmSetting.class, "carSerialId", "1001");
        showsSoon(t, R.id.displayStatus, string(R.string.normal));
        cloudUnreachable();
        t.findViewById(R.id.theft_alarm_60min).performClick();
        // Cancelling after a failed set keeps the screen and the previous status.
        retryDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(t.isFinishing());
        assertEquals(string(R.string.normal), shown(t, R.id.displayStatus));

        t.findViewById(R.id.theft_alarm_30min).performClick();
        AlertDialog retry = retryDialog();
        // The prefix is restored before Retry, so the repeated 30-minute set reaches the cloud.
        tools.setUrlPrefix(cloud.urlPrefix());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showsSoon(t, R.id.displayStatus, theftText(2, 1800));
        assertEquals("1800", cloud.lastRequest("warnFDSet").get("duration"));
    }

    @Test
    public void adminQrScreenShowsTheSerialAndOpensSettingsAndAddCar() {
        main();
        WusScanedAdminQrcode q = open(WusScanedAdminQrcode.class, "carSerialNumber", "CAR1001");
        // The serial arrives as the carSerialNumber extra and is shown unchanged.
        assertEquals("CAR1001", shown(q, R.id.adminSerialNumber));

        Intent settings = clickFor(q, R.id.car_settings);
        assertEquals(WusCarSettings.class.getName(), settings.getComponent().getClassName());
        // Settings receive the serial under carSerial.
        assertEquals("CAR1001", settings.getStringExtra("carSerial"));
        CheckBox vibration = launch(WusCarSettings.class, settings).findViewById(R.id.vibration_enable);
        // Vibration starts off, and one click turns it on.
        assertFalse(vibration.isChecked());
        vibration.performClick();
        assertTrue(vibration.isChecked());

        Intent add = clickFor(q, R.id.addToMyList);
        assertEquals(WusAddNewCar.class.getName(), add.getComponent().getClassName());
        // Add to my list opens WusAddNewCar showing the same serial.
        assertEquals("CAR1001", shown(launch(WusAddNewCar.class, add), R.id.carKey));
    }
}
