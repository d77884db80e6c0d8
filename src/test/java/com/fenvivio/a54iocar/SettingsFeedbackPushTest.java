/*
 * Robolectric tests for the settings tab, the feedback tab and the Firebase messaging service of
 * MainActivity. They check what the app stores through tools and what it sends to the cloud, which
 * records each call for cloud.lastRequest. They also check the dialogs, toasts, activities and
 * notifications that follow. UI tests start MainActivity, switch tabs through tab(), then act on
 * the returned fragment view with the click, type and checked helpers. Push tests create the
 * service and feed RemoteMessages to onMessageReceived. The default Locale is saved before and
 * restored after each test, so a language choice cannot leak into the next test.
 */
package com.fenvivio.a54iocar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fenvivio.a54iocar.service.MyFirebaseMessagingService;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (settings tab), 15 (feedback tab) and 16 (push). */
public class SettingsFeedbackPushTest extends AppTest {

    /**
     * The Robolectric application, used for resources, the package manager, system services and
     * recorded broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default locale captured by keepLocale and put back by restore.
     */
    private Locale locale;

    @Before
    public void keepLocale() {
        locale = Locale.getDefault();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    /**
     * Selects a bottom-navigation item, then returns the view of the first attached fragment of
     * the given type; fails with AssertionError when no fragment of that type is attached.
     */
    private <F extends Fragment> View tab(MainActivity main, int item, Class<F> type) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Runs pending main-looper work so the fragment switch caused by the selection has
        // happened before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not found");
    }

    private View settings(MainActivity main) {
        return tab(main, R.id.navigation_settings, WusSettingsFragment.class);
    }

    private View feedback(MainActivity main) {
        return tab(main, R.id.navigation_service, WusWarningFragment.class);
    }

    /**
     * Casting to Checkable lets one helper read switches and radio buttons alike; an id whose view
     * is not checkable throws ClassCastException.
     */
    private static boolean checked(View root, int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    /**
     * Clicks the ids in the given order, so one call can pick a radio button and then press send.
     */
    private static void click(View root, int... ids) {
        for (int id : ids) {
            root.findViewById(id).performClick();
        }
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Resolves a string in simplified Chinese through a separate configuration context, leaving
     * the app's own configuration as it is, for comparison with what a restarted activity shows.
     */
    private String inChinese(int id) {
        Configuration conf = new Configuration(app.getResources().getConfiguration());
        conf.setLocale(Locale.SIMPLIFIED_CHINESE);
        return app.createConfigurationContext(conf).getString(id);
    }

    /**
     * Each switch must flip only its own flag: after every click the flags changed earlier keep
     * their values.
     */
    @Test
    public void eachSettingsSwitchWritesItsOwnSetting() {
        tools.setMapFollow(false);
        // Unit 2 is imperial, as the clicks below confirm: metric writes 1 and imperial writes 2.
        tools.setUnit(2);
        View v = settings(startMain());
        assertFalse(checked(v, R.id.mapFollow));
        // Time mode and voice alarm are not set here, so these checks rely on both defaulting to
        // on.
        assertTrue(checked(v, R.id.timeMode) && checked(v, R.id.voiceAlarm) && checked(v, R.id.imperial));

        click(v, R.id.voiceAlarm);
        assertFalse(tools.getVoiceAlarm());
        assertTrue("the voice switch must leave the time mode alone", tools.getTimeMode());
        click(v, R.id.timeMode);
        assertFalse(tools.getTimeMode());
        assertFalse(tools.getVoiceAlarm());
        click(v, R.id.mapFollow);
        assertTrue(tools.getMapFollow());
        assertFalse(tools.getTimeMode() || tools.getVoiceAlarm());

        // Metric and imperial act as a pair: checking one must uncheck the other.
        click(v, R.id.metric);
        assertEquals(1, tools.getUnit());
        assertTrue(checked(v, R.id.metric) && !checked(v, R.id.imperial));
        click(v, R.id.imperial);
        assertEquals(2, tools.getUnit());
        assertTrue(checked(v, R.id.imperial) && !checked(v, R.id.metric));
    }

    @Test
    public void aLanguageChoiceIsStoredAndRestartsMainInThatLanguage() {
        MainActivity main = startMain();
        View v = settings(main);
        int[] choices = {R.id.tw, R.id.en, R.id.auto, R.id.ch};
        // Stored codes for the choices in the same order: traditional 2, English 3, auto 0,
        // simplified 1.
        int[] codes = {2, 3, 0, 1};
        Intent refresh = null;
        for (int i = 0; i < choices.length; i++) {
            click(v, choices[i]);
            assertEquals(codes[i], tools.getLanguage());
            for (int other : choices) {
                // Exactly one language button is checked after each click.
                assertEquals(other == choices[i], checked(v, other));
            }
            // Each choice starts a REFRESH_MAP activity; taking it here removes it, so the next
            // round sees only its own.
            refresh = shadowOf(main).getNextStartedActivity();
            assertEquals("com.54tek.54iocar.REFRESH_MAP", refresh.getAction());
        }
        // The package manager resolves the refresh action to MainActivity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(refresh, 0).activityInfo.name);

        main.onNewIntent(refresh); // singleTask: the running MainActivity gets it
        // Handling the refresh finishes this instance and starts a new one. The last choice was
        // ch, so the relaunched settings label must be the Chinese string.
        assertTrue(main.isFinishing());
        MainActivity again = launch(MainActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(inChinese(R.string.map_follow), text(settings(again), R.id.mapFollow));
    }

    /**
     * Six taps on the unit label change nothing. The seventh switches the URL prefix to the test
     * server, sets the dev flag to 1 and shows a progress dialog.
     */
    @Test
    public void sevenTapsOnTheUnitLabelSwitchToTheTestServer() {
        MainActivity main = startMain();
        answered("carlistShow");
        View unit = settings(main).findViewById(R.id.unit);
        for (int i = 0; i < 6; i++) {
            unit.performClick();
        }
        assertEquals(cloud.urlPrefix(), ToolFunctions.getUrlPrefix());
        assertEquals(0, tools.getDevUserFlag());

        unit.performClick();
        assertEquals("https://test.vendor.example/Car/", ToolFunctions.getUrlPrefix());
        assertEquals(1, tools.getDevUserFlag());
        assertTrue(latestDialog() instanceof ProgressDialog);
        // until polls until the progress dialog has been replaced; the replacement must carry the
        // retry confirmation text.
        until("the retry dialog", () -> !(latestDialog() instanceof ProgressDialog));
        assertTrue(message(latestDialog()).startsWith(string(R.string.communicate_server_retry_confirm)));
        assertNull("sent to the test server, not the usual one", cloud.lastRequest("pushuidUpdate"));
    }

    /**
     * A complete issue report goes out as issueAdd_android with type 1 and the spinner's third
     * entry as module. Afterwards the radio button and both text fields are cleared.
     */
    @Test
    public void feedbackIsSentAndTheFormCleared() {
        View v = feedback(startMain());
        click(v, R.id.issue_radio);
        ((Spinner) v.findViewById(R.id.feedbackSpinner)).setSelection(2);
        // The text mixes &, % and =, so the decoded content field shows whether form encoding kept
        // it intact.
        type(v, R.id.multiLine, "Map froze & lost 5% = bad");
        type(v, R.id.phoneNumber, "+886912345678");
        click(v, R.id.feedbackSendButton);
        answered("issueAdd_android");

        Map<String, String> sent = cloud.lastRequest("issueAdd_android");
        assertEquals(me(), sent.get("dev_uid"));
        assertEquals("1", sent.get("type"));
        assertEquals("Map froze & lost 5% = bad", sent.get("content"));
        assertEquals("Map", sent.get("module"));
        assertEquals("+886912345678", sent.get("phone"));
        // "-" is sent for an empty email and for no picture.
        assertEquals("-", sent.get("email"));
        assertEquals("-", sent.get("image"));
        assertEquals(string(R.string.thanks_feedback_alert), message(latestDialog()));
        assertFalse(checked(v, R.id.issue_radio));
        assertEquals("", text(v, R.id.multiLine) + text(v, R.id.phoneNumber));

        // The form was cleared, so this send fails the first check (issue or suggestion). After
        // settling, the recorded request must still equal the first one.
        type(v, R.id.multiLine, "Map froze again");
        type(v, R.id.phoneNumber, "0912345678");
        click(v, R.id.feedbackSendButton);
        assertEquals(string(R.string.select_issue_suggestion_warning), message(latestDialog()));
        settle();
        assertEquals(sent, cloud.lastRequest("issueAdd_android"));
    }

    /**
     * Held receives both the https proxy traffic and the feedback call. After it has seen the
     * proxy CONNECT and the feedback call, MainActivity is closed inside the try. Settling
     * afterwards must not throw for answers that fail once the activity is gone.
     */
    @Test
    public void failuresAfterTheAppClosedAreDropped() throws Exception {
        MainActivity main = startMain();
        answered("carlistShow");
        View v = feedback(main);
        click(v, R.id.issue_radio);
        ((Spinner) v.findViewById(R.id.feedbackSpinner)).setSelection(2);
        type(v, R.id.multiLine, "Map froze");
        type(v, R.id.phoneNumber, "0912345678");
        View unit = settings(main).findViewById(R.id.unit);
        try (Held held = new Held()) {
            // The test-server prefix is https, so pointing the https proxy port at Held routes
            // that request to it.
            System.setProperty("https.proxyPort", String.valueOf(held.port()));
            for (int i = 0; i < 7; i++) {
                unit.performClick(); // the test server is asked through the https proxy
            }
            // The feedback call goes straight to Held because the prefix is replaced after the
            // seven taps have set it.
            tools.setUrlPrefix(held.urlPrefix());
            click(v, R.id.feedbackSendButton);
            until("both sent", () -> held.count("CONNECT") > 0 && held.count("issueAdd_android") > 0);
            close(main);
        }
        settle();
    }

    /**
     * Send checks run in a fixed order: issue or suggestion, description, category, contact. Each
     * failing step shows its own warning, and nothing is sent until all pass.
     */
    @Test
    public void feedbackChecksComeInOrder() {
        View v = feedback(startMain());
        click(v, R.id.feedbackSendButton);
        assertEquals(string(R.string.select_issue_suggestion_warning), message(latestDialog()));
        click(v, R.id.suggestion_radio, R.id.feedbackSendButton);
        assertEquals(string(R.string.no_describe_warning), message(latestDialog()));
        type(v, R.id.multiLine, "Dark mode");
        click(v, R.id.feedbackSendButton);
        assertEquals(string(R.string.select_category_warning), message(latestDialog()));
        ((Spinner) v.findViewById(R.id.feedbackSpinner)).setSelection(1);
        click(v, R.id.feedbackSendButton);
        assertEquals(string(R.string.no_contact_warning), message(latestDialog()));
        settle();
        assertNull(cloud.lastRequest("issueAdd_android"));

        // An email alone satisfies the contact check; the phone is then sent as "-".
        type(v, R.id.emailAddress, "me@mail.example");
        click(v, R.id.feedbackSendButton);
        answered("issueAdd_android");
        Map<String, String> sent = cloud.lastRequest("issueAdd_android");
        assertEquals("2", sent.get("type"));
        // Spinner position 1 gives module App; position 2 gives Map in the feedback test.
        assertEquals("App", sent.get("module"));
        assertEquals("-", sent.get("phone"));
        assertEquals("me@mail.example", sent.get("email"));
    }

    /** The media store as the picker's answer is read: one row with the picture's DATA path. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whatever is asked. The row holds one value, so the query must project
         * exactly one column or MatrixCursor rejects the row.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{"/sdcard/DCIM/car.png"});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Extra keys of the system permission-request intent, used to read which permission was asked
     * and to answer it.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * A denied answer must show the warning toast. A granted one opens an image picker. The picked
     * item, resolved through Pictures, turns the button into a remove button, and tapping it again
     * removes the picture.
     */
    @Test
    public void aPictureNeedsStoragePermissionAndCanBeRemoved() {
        MainActivity main = startMain();
        View v = feedback(main);
        // Denied comes first, so a toast count of 1 proves the granted answer adds none.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(v, R.id.feedbackPhotoPicker);
            Intent ask = shadowOf(main).getNextStartedActivityForResult().intent; // the system's question
            String[] names = ask.getStringArrayExtra(PERMISSION_NAMES);
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, names[0]);
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[]{result}));
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.read_external_storage_denided_warning), ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Registers Pictures under the authority of the URI below, so the app's query for the
        // picked item returns the DCIM path.
        Robolectric.setupContentProvider(Pictures.class, "pictures.test");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pictures.test/images/1")));
        ImageButton picker = v.findViewById(R.id.feedbackPhotoPicker);
        assertEquals(string(R.string.delete_image), text(v, R.id.buttonUsageText));
        assertEquals(R.drawable.ic_remove_black_24dp, shadowOf(picker.getDrawable()).getCreatedFromResId());

        picker.performClick();
        assertEquals(string(R.string.add_image), text(v, R.id.buttonUsageText));
        assertEquals(R.drawable.ic_add_black_24dp, shadowOf(picker.getDrawable()).getCreatedFromResId());
        // A tap while a picture is set removes it instead of opening the picker.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    private MyFirebaseMessagingService service() {
        // FirebaseInitProvider is set up first so Firebase is initialised before the messaging
        // service is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** Hands a data message to the service as Firebase would and returns the notification shown. */
    private Notification push(MyFirebaseMessagingService service, String tag) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications so the single-notification check counts only this push.
        manager.cancelAll();
        RemoteMessage.Builder message = new RemoteMessage.Builder("to").addData("title", "Alarm").addData("body", "Car moved");
        // A null tag leaves the tag field out of the message entirely.
        service.onMessageReceived((tag == null ? message : message.addData("tag", tag)).build());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private void assertChannel(Notification shown, String channel, Uri sound) {
        // The channel id also serves as the failure message of the sound check, so a wrong sound
        // names its channel.
        assertEquals(channel, shown.getChannelId());
        assertEquals(channel, sound,
                app.getSystemService(NotificationManager.class).getNotificationChannel(channel).getSound());
    }

    /**
     * Builds the android.resource URI from the raw resource id looked up by name, the same form
     * the single-push test spells out with R.raw.
     */
    private Uri raw(String name) {
        return Uri.parse("android.resource://" + app.getPackageName() + "/"
                + app.getResources().getIdentifier(name, "raw", app.getPackageName()));
    }

    @Test
    public void aPushShowsANotificationAndRefreshesTheWarningList() {
        // Language 3 is English, so tag 2 must land on the English voice channel with its sound.
        tools.setLanguage(3);
        Notification shown = push(service(), "2");
        assertEquals("Alarm", shadowOf(shown).getContentTitle());
        assertEquals("Car moved", shadowOf(shown).getContentText());
        assertChannel(shown, "54voice2-en", Uri.parse("android.resource://com.fenvivio.a54iocar/" + R.raw.notice2_en));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The warning-list refresh must be the most recent broadcast.
        assertEquals("com.54tek.54iocar.REFRESH_WARNING_LIST", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void pushChannelAndSoundFollowTagLanguageAndVoiceSetting() {
        MyFirebaseMessagingService service = service();
        for (int language = 0; language <= 3; language++) {
            tools.setLanguage(language); // 0 follows the device: en-US
            // Languages 1 and 2 use cn; 0 and 3 use en.
            String spoken = language == 1 || language == 2 ? "cn" : "en";
            for (int tag = 1; tag <= 8; tag++) {
                assertChannel(push(service, "" + tag), "54voice" + tag + "-" + spoken, raw("notice" + tag + "_" + spoken));
            }
        }
        Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        assertChannel(push(service, "9"), string(R.string.channel_name), standard);
        assertChannel(push(service, null), string(R.string.channel_name), standard);
        tools.setVoiceAlarm(false);
        assertChannel(push(service, "2"), string(R.string.channel_name), standard);
    }

    @Test
    public void aNewPushTokenIsStoredAndSent() {
        // A new token must be stored locally and sent with this phone's dev_uid in pushuidUpdate.
        service().onNewToken("token-42");
        assertEquals("token-42", tools.getPushUID());
        answered("pushuidUpdate");
        assertEquals(me(), cloud.lastRequest("pushuidUpdate").get("dev_uid"));
        assertEquals("token-42", cloud.lastRequest("pushuidUpdate").get("push_uid"));
    }
}
