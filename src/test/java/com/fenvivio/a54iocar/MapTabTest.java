/*
 * Robolectric tests drive the main activity's map tab against the fake cloud and check the car
 * marker and camera, the sliding time panel, the floating buttons for last points and fences, the
 * theft alarm switch, the unbound-car dialog, the paged warning list, the weather panel and its
 * clock, and the maintenance panel's battery bands and status icons. The fixture comes from the
 * cars() override, which reads the running test's name through the TestName rule, so each test's
 * name prefix selects how many points and which warnings car 1001 carries. Each test stores and
 * selects a Car row with stored() before open() starts the activity. Fixture times are written in
 * UTC with utc() and expected back in the default zone with local(), so the assertions hold in any
 * zone.
 */
package com.fenvivio.a54iocar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.data.VirtualFence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Map tab (jobs 10-13): the map with its poll and buttons, the warning, weather and maintenance panels. */
public class MapTabTest extends AppTest {

    /**
     * The rule must be a public field; it holds the running test's name, and cars() reads it to
     * vary the fixture per test.
     */
    @Rule
    public TestName test = new TestName();

    /**
     * Fixed once for the class, so every fixture time and every expected string derives from the
     * same instant; for example, point i is reported at NOW - 60000 + i * 1000.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String HMS = "yyyy-MM-dd HH:mm:ss";
    private MainActivity main;
    private View tab;

    /** Car 1001 (T4QP) with a report a minute old at lat(0),121.55 and ten warnings, varied by test. */
    @Override
    protected String cars() {
        String name = test.getMethodName(), points = "", warnings = "";
        // Tests named "floating…" get six points (i = 0..5), tests named "time…" get two, and all
        // others get one.
        int more = name.startsWith("floating") ? 5 : name.startsWith("time") ? 1 : 0;
        for (int i = 0; i <= more; i++) {
            // Only the two-point fixture drops a fix: its second report has lat and long 0, so the
            // data time (NOW - 59000) differs from the location time (NOW - 60000), as the time
            // panel test expects.
            boolean fix = more != 1 || i == 0; // the time panel's newer report has no fix
            // Points after the first get a leading comma, so the joined text forms a valid JSON
            // array body; report times are one second apart, ending 55 seconds ago when there are
            // six points.
            points += String.format(Locale.US, "%s{\"time\":\"%s\",\"lat\":%s,\"long\":%s,\"vol\":25.5,\"signal\":20,"
                    + "\"cte\":\"0\",\"oer\":\"5\",\"em\":\"0\"}", i == 0 ? "" : ",", utc(NOW - 60000 + i * 1000, HMS),
                    fix ? lat(i) : 0, fix ? 121.55 : 0);
        }
        // warningPages gets 13 warnings of type 0, one more page than the 10 asked for per
        // request; empty gets none; the rest get ten warnings whose types give the icon order
        // checked in warningListShowsTheWarningsWithTheirIcons.
        int[] types = name.startsWith("empty") ? new int[0]
                : name.startsWith("warningPages") ? new int[13] : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 11, 9};
        for (int i = 0; i < types.length; i++) {
            // Warning i has id i + 1, title "W" + i and a time i minutes before NOW.
            warnings += String.format(Locale.US, "%s{\"id\":%d,\"type\":%d,\"title\":\"W%d\",\"time\":\"%s\"}",
                    i == 0 ? "" : ",", i + 1, types[i], i, utc(NOW - i * 60000L, HMS));
        }
        // Only the aCarNoLonger test passes an owner other than me(); that test expects the
        // CarBeenDelete dialog.
        String car = car(1001, "T4QP", name.startsWith("aCarNoLonger") ? "someone-else" : me());
        // The splice works only if car() writes exactly "\"points\":[]" and "\"warnings\":[]"; if
        // it does not, replace changes nothing and the car has no points or warnings.
        return "[" + car.replace("\"points\":[]", "\"points\":[" + points + "]")
                .replace("\"warnings\":[]", "\"warnings\":[" + warnings + "]") + "]";
    }

    private static double lat(int i) {
        // Steps of 0.01 degrees: lat(0) is 25.05 and lat(5) is 25.10.
        return 25.05 + i / 100.0;
    }

    private static String utc(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // UTC, so the server-side strings are the same in any default zone; local() then gives
        // what the app is expected to show.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static String local(long time, String pattern) {
        // Default zone and US locale, so patterns with "a" give AM/PM.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** The car as the car list stores it, selected; placed: with the last position known. */
    private Car stored(boolean placed) {
        Car car = new Car();
        car.setCarId(1001);
        car.setDisplayCarName("My car");
        if (placed) {
            car.setLastLat("25.05");
            car.setLastLon("121.55");
        }
        // Saved and selected before open(), so the tab starts with car 1001 as the current car.
        car.save();
        tools.setCurrentCarId(1001);
        return car;
    }

    private void open() {
        main = startMain();
        // The fragment tagged "1" is the map tab; its root view is the one later lookups search.
        tab = main.getSupportFragmentManager().findFragmentByTag("1").getView();
    }

    private GoogleMap map() {
        // A one-element array lets the lambda store the map; map() returns it only if getMapAsync
        // calls back before returning, and returns null otherwise.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager()
                .findFragmentById(R.id.myMapView)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
    }

    private static int image(View root, int id) {
        // Compares by the resource id Robolectric recorded for the drawable, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The warning list laid out at the given height: all rows when tall. */
    private RecyclerView list(int height) {
        RecyclerView list = tab.findViewById(R.id.swipe_delete_warning);
        // A RecyclerView creates children only for the rows that fit, so a 5000 px list holds
        // every row and getChildCount counts them all, while a 200 px list is short enough to
        // scroll to its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running delayed posts such as animation frames and
        // clock ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- map tab ----

    @Test
    public void mapTabShowsTheCarAndMovesItsMarker() {
        stored(false);
        // With follow off the camera stays at its start position, which differs from the car
        // point.
        tools.setMapFollow(false);
        open();
        GoogleMap map = map();
        LatLng point = new LatLng(lat(0), 121.55);
        until("marker", () -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(point));
        assertEquals(new LatLng(25.0375465, 121.562244), map.getCameraPosition().target);
        assertEquals("1001", cloud.lastRequest("lastpointGet").get("ser_id"));
        assertEquals("Car1001", text(tab, R.id.userDefinedCarName));

        // Switching follow on while the tab is shown must move the camera onto the car.
        tools.setMapFollow(true);
        until("camera follows", () -> map.getCameraPosition().target.equals(point));
    }

    @Test
    public void timePanelSlidesOpenWithTheReportedTimes() {
        stored(false);
        open();
        answered("lastpointGet");
        View panel = tab.findViewById(R.id.update_time_view);
        // The hidden panel is shifted right by exactly the width of the time text view, so only
        // its handle shows.
        float hidden = tab.findViewById(R.id.time_string_view).getWidth();
        assertTrue(hidden > 0);
        assertEquals(hidden, panel.getTranslationX(), 0.01);

        panel.performClick();
        // 400 ms lets the slide animation finish.
        idleFor(400);
        assertEquals(0, panel.getTranslationX(), 0.01);
        // The data time comes from the newest report, a second newer than the location time of the
        // last report with a fix.
        assertEquals(local(NOW - 59000, HMS), text(tab, R.id.last_data_refresh_time));
        assertEquals(local(NOW - 60000, HMS), text(tab, R.id.last_location_refresh_time));
        // Time mode false switches to the 12-hour format, which the shown panel picks up without
        // another click.
        tools.setTimeMode(false);
        String twelveHour = local(NOW - 59000, "yyyy-MM-dd hh:mm:ss a");
        String twelveHourFix = local(NOW - 60000, "yyyy-MM-dd hh:mm:ss a");
        until("12-hour times", () -> text(tab, R.id.last_data_refresh_time).equals(twelveHour)
                && text(tab, R.id.last_location_refresh_time).equals(twelveHourFix));

        panel.performClick();
        idleFor(400);
        assertEquals(tab.findViewById(R.id.time_string_view).getWidth(), panel.getTranslationX(), 0.01);
    }

    @Test
    public void floatingButtonsShowMyLocationTheLastFivePointsAndTheFences() {
        stored(false);
        // Two fences belong to car 1001 and one to car 1002; only the first two are expected on
        // the map, with radii 0.5 and 2 shown as 500 m and 2000 m.
        fence("1001", "25.1", "121.5", 0.5f);
        fence("1001", "25.2", "121.6", 2f);
        fence("1002", "30", "120", 1f);
        open();
        GoogleMap map = map();
        LatLng newest = new LatLng(lat(5), 121.55);
        until("newest point", () -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(newest));
        // the container holds the map, then my location, last points, fences, and the main button
        ViewGroup buttons = tab.findViewById(R.id.container);
        // Child 4 is the main button, which shows and hides the three buttons before it.
        View toggle = buttons.getChildAt(4);
        assertEquals(View.GONE, buttons.getChildAt(2).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, buttons.getChildAt(2).getVisibility());

        buttons.getChildAt(2).performClick();
        until("last points", () -> map.getMarkers().size() == 5);
        settle();
        List<Marker> points = map.getMarkers();
        assertEquals(5, points.size());
        // Newest first, with opacity falling by 0.16 per point: 1, 0.84, 0.68, 0.52, 0.36.
        for (int i = 0; i < 5; i++) {
            assertEquals(new LatLng(lat(5 - i), 121.55), points.get(i).getPosition());
            assertEquals(1 - i * 0.16f, points.get(i).getAlpha(), 0.001);
        }
        // The newest point is i = 5 in the fixture, reported at NOW - 55000.
        assertEquals(local(NOW - 55000, HMS), points.get(0).getTitle());

        toggle.performClick();
        buttons.getChildAt(3).performClick();
        settle();
        assertEquals(2, map.getCircles().size());
        // Two circles and two markers, one of each per fence of car 1001; the fence of car 1002 is
        // not drawn.
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(25.1, 121.5), map.getCircles().get(0).getCenter());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0.01);
        assertEquals(2000, map.getCircles().get(1).getRadius(), 0.01);
        // With unit 0 the same 0.5 fence is drawn at 800 instead of 500.
        tools.setUnit(0);
        toggle.performClick();
        buttons.getChildAt(3).performClick();
        assertEquals(800, map.getCircles().get(0).getRadius(), 0.01);

        toggle.performClick();
        // My location clears the fences and returns to the single newest marker at zoom 16.
        buttons.getChildAt(1).performClick();
        assertEquals(0, map.getCircles().size());
        assertEquals(newest, map.getMarkers().get(0).getPosition());
        assertEquals(16, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void floatingLastPointsAnsweredAfterMyLocationAreDropped() throws Exception {
        stored(false);
        open();
        GoogleMap map = map();
        LatLng newest = new LatLng(lat(5), 121.55);
        until("newest point", () -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(newest));
        ViewGroup buttons = tab.findViewById(R.id.container);
        // Requests are sent to held's prefix, so the last-points answer can be kept back until my
        // location has been pressed.
        try (Held held = new Held()) {
            tools.setUrlPrefix(held.urlPrefix());
            buttons.getChildAt(4).performClick();
            buttons.getChildAt(2).performClick();
            until("last points asked", () -> held.count("lastpointsGet") > 0);
            settle();
            buttons.getChildAt(4).performClick();
            buttons.getChildAt(1).performClick();
            // Releasing lets the late last-points answer arrive; the map must still show only the
            // newest marker.
            held.release();
            held.answered();
        }
        assertEquals(1, map.getMarkers().size());
        assertEquals(newest, map.getMarkers().get(0).getPosition());
    }

    private static void fence(String car, String lat, String lon, float radius) {
        VirtualFence fence = new VirtualFence();
        fence.setCarSerId(car);
        // The latitude text doubles as the rule name, giving each fence a distinct name.
        fence.setRuleName(lat);
        fence.setCenterLat(lat);
        fence.setCenterLon(lon);
        fence.setCircleRadius(radius);
        fence.save();
    }

    @Test
    public void theftAlarmIconShowsTheSwitchAndTogglesIt() {
        stored(false);
        // Stored as off, yet after opening the icon shows on and the stored value becomes 1, so
        // the polled switch state replaces the stored one.
        tools.setReceiveTheftWarning(0);
        open();
        until("switch shown", () -> image(tab, R.id.theft_alarm_status) == R.drawable.alarm_enabled);
        assertEquals(1, tools.getReceiveTheftWarning());

        click(R.id.theft_alarm_status);
        // The icon flips at once, before the request is answered.
        assertEquals(R.drawable.alarm_disabled, image(tab, R.id.theft_alarm_status));
        answered("warnSwitchSet");
        assertEquals("0", cloud.lastRequest("warnSwitchSet").get("switch"));
        assertEquals(0, tools.getReceiveTheftWarning());

        click(R.id.theft_alarm_status);
        assertEquals(R.drawable.alarm_enabled, image(tab, R.id.theft_alarm_status));
        until("switch on", () -> "1".equals(cloud.lastRequest("warnSwitchSet").get("switch")));
        settle();

        // a switch that cannot be sent goes back to the stored state
        cloudUnreachable();
        click(R.id.theft_alarm_status);
        assertEquals(R.drawable.alarm_disabled, image(tab, R.id.theft_alarm_status));
        until("back on", () -> image(tab, R.id.theft_alarm_status) == R.drawable.alarm_enabled);
        assertEquals(1, tools.getReceiveTheftWarning());
    }

    @Test
    public void aCarNoLongerBoundShowsTheDialogAndClearsTheSelection() {
        stored(false);
        open();
        until("dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(string(R.string.CarBeenDelete), message(latestDialog()));
        // The dialog's neutral button clears the selection to car 0, the name falls back to "Wus
        // Car" and the map loses its marker.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(0, tools.getCurrentCarId());
        assertEquals("Wus Car", text(tab, R.id.userDefinedCarName));
        assertEquals(0, map().getMarkers().size());
    }

    // ---- warning list ----

    @Test
    public void warningListShowsTheWarningsWithTheirIcons() {
        stored(false);
        open();
        click(R.id.mainpage_warning);
        until("warnings", () -> list(5000).getChildCount() == 10);
        // Warnings are asked for in pages of 10, starting at index 1.
        assertEquals("10", cloud.lastRequest("warnlistGet").get("size"));
        assertEquals("1", cloud.lastRequest("warnlistGet").get("index"));
        // Height 0 collapses the empty notice while there are warnings.
        assertEquals(0, tab.findViewById(R.id.warning_empty_attention).getLayoutParams().height);
        // One icon per fixture type in order 1..8, 11, 9; types 3, 7 and 8 share the
        // battery_need_charge icon.
        int[] icons = {R.drawable.sos, R.drawable.stealing_warning, R.drawable.battery_need_charge, R.drawable.battry_issue,
                R.drawable.crash, R.drawable.fence, R.drawable.battery_need_charge, R.drawable.battery_need_charge,
                R.drawable.motor_issue, R.drawable.device_exception};
        RecyclerView list = list(5000);
        for (int i = 0; i < 10; i++) {
            View row = list.getChildAt(i);
            assertEquals("row " + i, icons[i], image(row, R.id.warning_item_image));
            assertEquals("W" + i, text(row, R.id.waring_item_desc));
            assertEquals(local(NOW - i * 60000L, HMS), text(row, R.id.warning_item_time));
        }
    }

    @Test
    public void emptyWarningListShowsTheNotice() {
        stored(false);
        open();
        click(R.id.mainpage_warning);
        answered("warnlistGet");
        // With no warnings the notice fills the panel and the list is empty.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tab.findViewById(R.id.warning_empty_attention).getLayoutParams().height);
        assertEquals(0, list(5000).getChildCount());
    }

    @Test
    public void warningPagesLoadOnScrollAndReloadOnPush() {
        stored(false);
        open();
        click(R.id.mainpage_warning);
        until("page 1", () -> list(5000).getChildCount() == 10);
        // Scrolling the short list to its end asks for page 2, bringing the total to 13.
        list(200).scrollBy(0, 5000);
        until("page 2", () -> list(5000).getChildCount() == 13);
        assertEquals("2", cloud.lastRequest("warnlistGet").get("index"));

        // a page that fails to load takes the loading row out again
        cloudUnreachable();
        list(200).scrollBy(0, 5000);
        // During the request one loading row is added (13 + 1); a failed request removes it again.
        assertEquals(14, list(200).getAdapter().getItemCount());
        until("failed page 3", () -> list(5000).getAdapter().getItemCount() == 13);
        // Points requests back at the fake cloud after the unreachable part.
        tools.setUrlPrefix(cloud.urlPrefix());

        // past the last page (ret 1) the loading row goes and the same page is asked for next time
        for (int i = 0; i < 2; i++) {
            list(200).scrollBy(0, 5000);
            assertEquals(14, list(200).getAdapter().getItemCount());
            until("page 3 answered", () -> list(5000).getAdapter().getItemCount() == 13);
            assertEquals("3", cloud.lastRequest("warnlistGet").get("index"));
        }

        // The broadcast reloads from page 1 and resets paging, so the next scroll asks for page 2
        // again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.54tek.54iocar.REFRESH_WARNING_LIST"));
        until("reloaded", () -> list(5000).getChildCount() == 10);
        assertEquals("1", cloud.lastRequest("warnlistGet").get("index"));
        list(200).scrollBy(0, 5000);
        until("page 2 again", () -> "2".equals(cloud.lastRequest("warnlistGet").get("index")));
    }

    // ---- weather ----

    private static int icon(int id) {
        // Expected icon per condition id: the exact ids 800, 511 and 781 are checked before their
        // hundreds group, so 511 gives snow, not rain, and 781 gives tornado, not fog; 211 gives
        // storm (group 2) and 801 falls through to normal.
        return id == 800 ? R.drawable.weather_sunny : id == 511 ? R.drawable.weather_snow : id == 781 ? R.drawable.weather_tornado
                : id / 100 == 2 ? R.drawable.weather_storm : id / 100 == 3 || id / 100 == 5 ? R.drawable.weather_rain
                : id / 100 == 6 ? R.drawable.weather_snow : id / 100 == 7 ? R.drawable.weather_fog : R.drawable.weather_normal;
    }

    @Test
    public void weatherPanelShowsTheWeatherAtTheCarsPositionAndTicks() throws Exception {
        Car car = stored(true);
        // Stale weather stored on the car, so the wait below ends only once fresh weather replaces
        // the date.
        car.setWeatherID(211);
        car.setWeatherDate("2024-01-01");
        car.save();
        open();
        click(R.id.mainpage_weather);
        until("weather", () -> !text(tab, R.id.weather_date).equals("2024-01-01"));
        settle();
        assertEquals("25.05", cloud.lastRequest("weather").get("lat"));
        assertEquals("121.55", cloud.lastRequest("weather").get("lon"));
        Car saved = LitePal.where("carId = ?", "1001").find(Car.class).get(0);
        // The fake weather answer carries a +8 h offset; the shown date is UTC now plus that
        // offset.
        assertEquals(8 * 3600, (int) saved.getWeatherTimezone());
        assertEquals(utc(System.currentTimeMillis() + 8 * 3600 * 1000L, "yyyy-MM-dd"), text(tab, R.id.weather_date));
        assertEquals(icon(saved.getWeatherID()), image(tab, R.id.weather_image));
        assertEquals(saved.getWeatherHumitity().toString(), text(tab, R.id.weather_humidity_value));
        // Fahrenheit (English); the car keeps whole kelvin, so the shown value may be up to 2 above
        int fahrenheit = Integer.parseInt(text(tab, R.id.weather_temperature_value));
        // Kelvin to Fahrenheit, truncated: 300 K gives 26.85 * 9 / 5 + 32 = 80.33, shown as 80.
        int fromStored = (int) ((saved.getWeatherTemprature() - 273.15) * 9 / 5 + 32);
        assertTrue(fahrenheit + " F", fahrenheit >= fromStored && fahrenheit <= fromStored + 2);

        // the clock ticks every second once the map tab is shown again, and stops while it is hidden
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_mine);
        settle();
        tools.setTimeMode(false);
        navigation.setSelectedItemId(R.id.navigation_status);
        // Real sleep, since the clock shows wall-clock time; idleFor then runs the ticks posted
        // meanwhile.
        Thread.sleep(1100);
        idleFor(1000);
        long now = System.currentTimeMillis() + 8 * 3600 * 1000L;
        String time = text(tab, R.id.weather_time);
        boolean recent = false;
        // Accepts a shown time up to 3 s behind now in the +8 h zone, allowing for ticks that ran
        // late.
        for (int late = 0; late <= 3000; late += 1000) {
            recent |= time.equals(utc(now - late, "hh:mm:ss a"));
        }
        assertTrue(time, recent);
        // With the map tab hidden the text must stay the same across another second and more.
        navigation.setSelectedItemId(R.id.navigation_mine);
        settle();
        String stopped = text(tab, R.id.weather_time);
        Thread.sleep(1100);
        idleFor(2000);
        assertEquals(stopped, text(tab, R.id.weather_time));

        // it stops for good when the app closes with the map tab shown
        navigation.setSelectedItemId(R.id.navigation_status);
        settle();
        // After close with the map tab shown the clock must not tick again.
        close(main);
        String closed = text(tab, R.id.weather_time);
        Thread.sleep(1100);
        idleFor(2000);
        assertEquals(closed, text(tab, R.id.weather_time));
    }

    @Test
    public void weatherIconByConditionAndTemperatureUnitByLanguage() {
        Car car = stored(true);
        car.setWeatherTemprature(300);
        car.setWeatherHumitity(40);
        car.save();
        open();
        answered("weather");
        for (int id : new int[]{200, 232, 800, 300, 321, 500, 504, 511, 520, 531, 600, 622, 701, 771, 781, 801, 804}) {
            car.setWeatherID(id);
            car.save();
            // Each new panel reads the stored car, so saving a new id changes the icon it shows.
            assertEquals("id " + id, icon(id), image(new WusWeatherLayout(main).init(null), R.id.weather_image));
        }
        // language, system language, shown temperature of 300 K
        for (int[] l : new int[][]{{3, 1, 80}, {0, 3, 80}, {0, 1, 26}, {0, 2, 26}, {1, 3, 26}, {2, 3, 26}}) {
            tools.setLanguage(l[0]);
            tools.setSystemLanguage(l[1]);
            View panel = new WusWeatherLayout(main).init(null);
            assertEquals(Arrays.toString(l), String.valueOf(l[2]), text(panel, R.id.weather_temperature_value));
            assertEquals("40", text(panel, R.id.weather_humidity_value));
        }
        // A latitude of "0.0" means no known position, so the temperature shows "?".
        car.setLastLat("0.0");
        car.save();
        assertEquals("?", text(new WusWeatherLayout(main).init(null), R.id.weather_temperature_value));
    }

    // ---- maintenance ----

    @Test
    public void maintenancePanelShowsThePolledState() {
        stored(false);
        open();
        click(R.id.mainpage_maintenance);
        // The fixture's 25.5 V for a T4QP car lies in the 75% band (25.31 up to below 25.94).
        until("state", () -> text(tab, R.id.maintenance_battery_voltage).equals("25.5V"));
        assertEquals("75%", text(tab, R.id.maintenance_battery_percentage));
        assertEquals(R.drawable.battery75, image(tab, R.id.maintenance_battery_picture));
        assertEquals("OK", text(tab, R.id.maintenance_error_code));
        assertEquals(R.drawable.poweron, image(tab, R.id.maintenance_picture1));
        assertEquals(R.drawable.lock, image(tab, R.id.maintenance_picture3));
        assertEquals(R.drawable.wifi, image(tab, R.id.maintenance_picture2));
    }

    @Test
    public void batteryBandsOfBothCarTypes() {
        Car car = stored(false);
        WusMaintenanceLayout layout = new WusMaintenanceLayout(RuntimeEnvironment.getApplication());
        View panel = layout.init(null);
        String[] bands = {"100", "87.5", "75", "62.5", "50", "37.5", "25", "12.5"};
        // lowest voltage of each band (as a float reaches it), then one below the lowest band
        float[][] lowest = {{26.59f, 25.94f, 25.31f, 24.67f, 24.09f, 23.67f, 22.9f, 22.88f},
                {24.41f, 24.0f, 23.16f, 22.6f, 22.1f, 21.6f, 21.31f, 21.29f}};
        String[] types = {"T4QP", "M4P7"};
        for (int t = 0; t < 2; t++) {
            car.setCarType(types[t]);
            for (int band = 0; band < 8; band++) {
                // Each band is tried at its lowest voltage and 0.02 below the lowest of the band
                // above (30 V for the top band); for example, T4QP 25.94 and 26.57 both give
                // 87.5%.
                for (float volts : new float[]{lowest[t][band], band == 0 ? 30f : lowest[t][band - 1] - 0.02f}) {
                    car.setBatteryVoltage(volts);
                    car.save();
                    layout.refreshMaintenanceLayout();
                    String what = types[t] + " " + volts + "V";
                    assertEquals(what, bands[band] + "%", text(panel, R.id.maintenance_battery_percentage));
                    // The drawable name takes the whole part of the band: "87.5" gives battery87,
                    // "100" gives battery100.
                    assertEquals(what, panel.getResources().getIdentifier("battery" + (int) Double.parseDouble(bands[band])
                            , "drawable", "com.fenvivio.a54iocar"), image(panel, R.id.maintenance_battery_picture));
                    // The voltage is shown as the float's own text, followed by V.
                    assertEquals(what, volts + "V", text(panel, R.id.maintenance_battery_voltage));
                }
            }
        }
    }

    @Test
    public void errorCodePowerLockAndSignalRules() {
        Car car = stored(false);
        WusMaintenanceLayout layout = new WusMaintenanceLayout(RuntimeEnvironment.getApplication());
        View panel = layout.init(null);
        // error code, power on, data age in minutes (-1: none yet), EM code, anti-theft on; error text, icons
        int on = R.drawable.poweron, off = R.drawable.poweroff, wifi = R.drawable.wifi, lost = R.drawable.wifi_disabled;
        int lock = R.drawable.lock;
        // Per these cases: error 1 still shows OK while 7 shows its number; data 11 minutes old
        // loses the signal with power on, 110 minutes keeps it with power off, and 130 loses it;
        // EM codes 0x4 and 0x8 lose it while 0x3 does not; anti-theft off shows lock_disabled.
        Object[][] cases = {{0, true, 5, 0, true, "OK", on, wifi, lock},
                {1, true, 11, 0, false, "OK", on, lost, R.drawable.lock_disabled}, {7, false, 110, 0, true, "7", off, wifi, lock},
                {0, false, 130, 0, true, "OK", off, lost, lock}, {0, true, 5, 0x4, true, "OK", on, lost, lock},
                {0, false, 5, 0x8, true, "OK", off, lost, lock}, {0, true, 5, 0x3, true, "OK", on, wifi, lock},
                {0, false, -1, 0, true, "OK", off, lost, lock}};
        for (Object[] c : cases) {
            int age = (Integer) c[2];
            car.setControllerErrorNo((Integer) c[0]);
            car.setCarPowerState((Boolean) c[1]);
            // Age -1 stores the pattern text itself as the time, standing for no data yet, which
            // shows power off and no signal.
            car.setLastDataTime(age < 0 ? "yyyy-mm-dd hh:mm:ss" : local(System.currentTimeMillis() - age * 60000L, HMS));
            car.setEmergencyCode((Integer) c[3]);
            car.setAntiThiefState((Boolean) c[4]);
            car.save();
            layout.refreshMaintenanceLayout();
            String what = Arrays.toString(c);
            assertEquals(what, c[5], text(panel, R.id.maintenance_error_code));
            assertEquals(what, c[6], image(panel, R.id.maintenance_picture1));
            assertEquals(what, c[7], image(panel, R.id.maintenance_picture2));
            assertEquals(what, c[8], image(panel, R.id.maintenance_picture3));
        }
        // In 12-hour time the data time carries its AM/PM mark: afternoon data of 5 minutes ago is fresh.
        TimeZone zone = TimeZone.getDefault();
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60000L;
        // Chooses a zone where five minutes ago falls in the 15:00 hour; offsets above 14 wrap by
        // 24, e.g. UTC hour 0 gives 15, then -9, and GMT-9 is at 15:00 on the previous day.
        int offset = 15 - (int) (fiveMinutesAgo / 3600000L % 24);
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offset > 14 ? offset - 24 : offset)));
            tools.setTimeMode(false);
            // The stored 12-hour text reads "03:… PM"; if the mark were ignored it would be read
            // as about 12 hours old and show no signal.
            car.setLastDataTime(local(fiveMinutesAgo, "yyyy-MM-dd hh:mm:ss a"));
            car.setEmergencyCode(0);
            car.save();
            layout.refreshMaintenanceLayout();
            assertEquals(wifi, image(panel, R.id.maintenance_picture2));
        } finally {
            // Restores the zone so later tests are not run in the shifted one.
            TimeZone.setDefault(zone);
        }
    }
}
