/*
 * STAND-IN for the car cloud, which cannot be reached from here. This is not the real service: a
 * small HTTP server on loopback (JDK com.sun.net.httpserver), state kept in memory, seeded from a
 * data file of car trackers. It runs only inside the test JVM (org.json comes from Robolectric's
 * android-all jar).
 *
 * API: CarCloud.start(dataFile) binds 127.0.0.1 on a free port; urlPrefix() is
 * "http://127.0.0.1:<port>/Car/"; port(); stop(); lastRequest(endpoint) gives the decoded form
 * fields of the last call to that endpoint (name matched without case; "weather" for the weather
 * service), or null when there was none.
 *
 * Data file (JSON; times are UTC "yyyy-MM-dd HH:mm:ss"; other top-level keys are ignored):
 * {"cars": [{
 *    "id": 1001,                  cloud id of the tracker (ser_id), a positive whole number
 *    "serial": "CARDEMO01",       serial, first part of the QR code "<serial>-<key>"
 *    "key": "K7Q2M9X4ZA",         QR key, second part of the QR code
 *    "type": "T4QP",              car type (switchGet car_type)
 *    "points": [{"time": "2024-05-01 08:30:00", "lat": 25.0375, "long": 121.5637,
 *                "vol": 25.8, "signal": 24, "cte": "0", "oer": "5", "em": "0"}],
 *                                 reported points; cte/oer/em are hex strings; lat and long 0
 *                                 mean a report without a position fix
 *    "warnings": [{"id": 1, "type": 2, "title": "Theft alarm", "time": "2024-05-01 08:31:00"}],
 *    "users": [{"dev_uid": "...", "name": "...", "relationship": "...", "car_info": "..."}]
 *                                 optional, users already bound; the first is the admin
 * }]}
 *
 * Endpoints: form bodies (POST) to /Car/<name>, names matched without case, answered with JSON
 * carrying "ret" (0 = success). Common refusals: 4001 a parameter missing or malformed; 4003 this
 * dev_uid is not a user of that car (carlistShow: has no car; fence calls: no such fence of its
 * cars); 4004 only the car's admin (identity 1, its first user) may do that (warnFDSet, removing
 * another user). Unknown name: HTTP 404.
 *   scanCheck ser,key,dev_uid: ser_id, ser_info (serial), identity "1" when the car has no user yet
 *     else "2" | 1 unknown serial, 2 wrong key, 3 this dev_uid already has the car
 *   userAdd relationship,name,car_info,dev_uid,ser_id,ser_info(,push_uid): binds, with the identity
 *     the cloud works out (not the one sent) | 1 unknown car or serial mismatch, 3 already bound
 *   carlistShow dev_uid: car_info_list [{USER_CAR_INFO, USER_SER_ID}] in binding order | 4003 none
 *   userDel dev_uid,del_uid,ser_id: a user leaves (del_uid = dev_uid) or the admin removes a user;
 *     when the admin leaves, the earliest remaining user becomes admin
 *   editinfoGet dev_uid,ser_id: info [{SERIAL_INFO, USER_RELATIONSHIP, USER_NAME, USER_CAR_INFO,
 *     USER_IDENTITY (int)}];  userUpdate + relationship,name,car_info: stores them
 *   caruserShow dev_uid,ser_id: user_list [{USER_NAME, USER_DEV_UID}] of the car's other users
 *   lastpointGet ser_id,dev_uid: info [{CAR_VOL, CAR_SG, CAR_CTE, CAR_OER, CAR_EM, CAR_TM}] of the
 *     newest point, info_pos [{CAR_TM, CAR_LAT, CAR_LONG}] of the newest point with a fix (each left
 *     out when there is none); CAR_TM is yyyyMMddHHmmss UTC
 *   lastpointsGet ser_id,dev_uid: info, the 5 newest points with a fix, newest first
 *   switchGet ser_id,dev_uid: car_type, car_warning ("1"/"0", this phone's switch, "1" until set)
 *     | 1 unknown ser_id;  warnSwitchSet dev_uid,switch(0/1): sets this phone's switch
 *   warnFDGet dev_uid,ser_id: status 0 off / 1 normal / 2 paused, with due_time yyyy-MM-dd HH:mm:ss
 *     UTC when 2 (a pause that has run out reads 1);  warnFDSet + status,duration (s; > 0 for 2)
 *   warnlistGet dev_uid,ser_id,size(1-100),index(from 1): warnlist [{ID, WARNING_TITLE, STATE_TIME
 *     UTC, WARNING_TYPE (int)}] newest first | 1 for a page past the last (index > 1)
 *   fencelistShow dev_uid,ser_id: fence_info_list [{ID, RULE_NAME, SER_ID, CEN_LAT, CEN_LONG,
 *     DISTANCE}];  fenceAdd dev_uid,ser_id,rule_name,lat,long,distance: + id of the new fence;
 *     fenceUpdate dev_uid,id,rule_name,lat,long,distance: + status "1" ("0" when refused);
 *     fenceDel dev_uid,id
 *   languageSet dev_uid,language(0-3);  pushuidUpdate dev_uid,push_uid
 *   issueAdd_android dev_uid,type(1/2),content,module,phone,email (not both "-" or empty),
 *     image ("-", empty, or base64 of the picture, line breaks allowed)
 * GET /data/2.5/weather?lat=&lon= (any other query fields ignored) answers like OpenWeatherMap:
 * weather[0].id/main/description, main.temp (kelvin) and main.humidity (%), dt, sys.sunrise and
 * sys.sunset (unix s), timezone (s east of UTC), name, cod 200, all computed from the position and
 * the clock; 400 with cod "400" for a bad position. It also routes when the request line carries
 * the absolute URI, as it does when the JVM's http.proxyHost/Port point here.
 */
package carcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class CarCloud {
    private static final int OK = 0, BAD_PARAM = 4001, NOT_YOURS = 4003, NOT_ADMIN = 4004;

    private static final class Point { long time; double lat, lon, vol; int signal; String cte, oer, em; }
    private static final class Warning { int id, type; String title; long time; }
    private static final class User { String devUid, name, relationship, carInfo, pushUid; int identity; long seq; }
    private static final class Fence { int id, carId; String name; double lat, lon, distance; }
    private static final class Car {
        int id; String serial, key, type;
        final List<Point> points = new ArrayList<>();   // oldest first
        final List<Warning> warnings = new ArrayList<>(); // newest first
        final List<User> users = new ArrayList<>();     // in order of binding; identity 1 = admin
        int theftStatus = 1; long theftDue;              // 0 off, 1 normal, 2 paused until theftDue (ms)
        User user(String devUid) {
            for (User u : users) if (u.devUid.equals(devUid)) return u;
            return null;
        }
    }

    /** A request the cloud refuses with the given ret. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int ret;
        Refused(int ret) { super(null, null, false, false); this.ret = ret; }
    }

    private final HttpServer server;
    private final Map<Integer, Car> cars = new LinkedHashMap<>();
    private final Map<Integer, Fence> fences = new LinkedHashMap<>();
    private final Map<String, String> phoneSwitch = new HashMap<>();   // dev_uid -> "0"/"1"
    private final Map<String, String> phoneLanguage = new HashMap<>();
    private final Map<String, String> phonePushUid = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private int nextFenceId = 1, issues;
    private long seq;

    private CarCloud(Path dataFile) throws IOException, JSONException {
        load(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CarCloud start(Path dataFile) {
        try {
            return new CarCloud(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad car cloud data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String urlPrefix() { return "http://127.0.0.1:" + port() + "/Car/"; }

    public void stop() { server.stop(0); }

    public synchronized Map<String, String> lastRequest(String endpoint) {
        Map<String, String> m = lastRequests.get(endpoint.toLowerCase(Locale.ROOT));
        return m == null ? null : new LinkedHashMap<>(m);
    }

    // ---- data file ----

    private void load(JSONObject root) throws JSONException {
        JSONArray list = root.getJSONArray("cars");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Car c = new Car();
            c.id = o.getInt("id");
            c.serial = o.getString("serial");
            c.key = o.getString("key");
            c.type = o.getString("type");
            if (c.id <= 0 || cars.containsKey(c.id)) throw new JSONException("car id " + c.id + " not positive or repeated");
            JSONArray pts = o.optJSONArray("points");
            for (int j = 0; pts != null && j < pts.length(); j++) {
                JSONObject p = pts.getJSONObject(j);
                Point pt = new Point();
                pt.time = parseTime(p.getString("time"));
                pt.lat = p.getDouble("lat");
                pt.lon = p.getDouble("long");
                pt.vol = p.getDouble("vol");
                pt.signal = p.getInt("signal");
                pt.cte = hex(p.getString("cte"));
                pt.oer = hex(p.getString("oer"));
                pt.em = hex(p.getString("em"));
                c.points.add(pt);
            }
            c.points.sort(Comparator.comparingLong(p -> p.time));
            JSONArray ws = o.optJSONArray("warnings");
            for (int j = 0; ws != null && j < ws.length(); j++) {
                JSONObject w = ws.getJSONObject(j);
                Warning wn = new Warning();
                wn.id = w.getInt("id");
                wn.type = w.getInt("type");
                wn.title = w.getString("title");
                wn.time = parseTime(w.getString("time"));
                c.warnings.add(wn);
            }
            c.warnings.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id));
            JSONArray us = o.optJSONArray("users");
            for (int j = 0; us != null && j < us.length(); j++) {
                JSONObject u = us.getJSONObject(j);
                addUser(c, u.getString("dev_uid"), u.getString("name"), u.getString("relationship"),
                        u.getString("car_info"), u.optString("push_uid", ""));
            }
            cars.put(c.id, c);
        }
    }

    private static String hex(String s) throws JSONException {
        try {
            Integer.parseInt(s, 16);
            return s;
        } catch (NumberFormatException e) {
            throw new JSONException("not a hex code: " + s);
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    private static long parseTime(String s) throws JSONException {
        try {
            return utc("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            throw new JSONException("not a UTC time yyyy-MM-dd HH:mm:ss: " + s);
        }
    }

    private User addUser(Car c, String devUid, String name, String relationship, String carInfo, String pushUid) {
        User u = new User();
        u.devUid = devUid; u.name = name; u.relationship = relationship; u.carInfo = carInfo; u.pushUid = pushUid;
        u.identity = c.users.isEmpty() ? 1 : 2;
        u.seq = seq++;
        c.users.add(u);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        boolean sent = false;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            Map<String, String> form = new LinkedHashMap<>();
            if (query != null) parseForm(query.getBytes(StandardCharsets.ISO_8859_1), form);
            parseForm(body.toByteArray(), form);
            int status = 200;
            String answer;
            synchronized (this) {
                if (path != null && path.equals("/data/2.5/weather")) {
                    lastRequests.put("weather", form);
                    JSONObject w = weather(form);
                    if (w.has("cod") && !"200".equals(w.optString("cod"))) status = 400;
                    answer = w.toString();
                } else if (path != null && path.startsWith("/Car/") && path.indexOf('/', 5) < 0) {
                    String name = path.substring(5).toLowerCase(Locale.ROOT);
                    JSONObject reply = dispatch(name, form);
                    if (reply == null) {
                        status = 404;
                        answer = "{\"ret\":404,\"msg\":\"no such endpoint\"}";
                    } else {
                        lastRequests.put(name, form);
                        answer = reply.toString();
                    }
                } else {
                    status = 404;
                    answer = "{\"ret\":404,\"msg\":\"no such endpoint\"}";
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            sent = true;
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (!sent) ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Form decoding that never fails: '+' is a space, a bad '%' escape stays as it is, raw bytes are UTF-8. */
    private static void parseForm(byte[] raw, Map<String, String> into) {
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        if (s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') b.write(' ');
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String text(Map<String, String> f, String k) {
        String v = f.get(k);
        if (v == null || v.trim().isEmpty()) throw new Refused(BAD_PARAM);
        return v.trim();
    }

    private static int integer(Map<String, String> f, String k) {
        try { return Integer.parseInt(text(f, k)); } catch (NumberFormatException e) { throw new Refused(BAD_PARAM); }
    }

    private static double number(Map<String, String> f, String k, double min, double max) {
        double d;
        try { d = Double.parseDouble(text(f, k)); } catch (NumberFormatException e) { throw new Refused(BAD_PARAM); }
        if (!(d >= min && d <= max)) throw new Refused(BAD_PARAM);
        return d;
    }

    /** The car ser_id names, which dev_uid must be a user of. */
    private Car myCar(Map<String, String> f) {
        String dev = text(f, "dev_uid");
        Car c = cars.get(integer(f, "ser_id"));
        if (c == null || c.user(dev) == null) throw new Refused(NOT_YOURS);
        return c;
    }

    private Fence myFence(Map<String, String> f) {
        String dev = text(f, "dev_uid");
        Fence fe = fences.get(integer(f, "id"));
        if (fe == null || cars.get(fe.carId).user(dev) == null) throw new Refused(NOT_YOURS);
        return fe;
    }

    // ---- endpoints ----

    /** The answer of an endpoint, or null when there is no such endpoint. */
    private JSONObject dispatch(String name, Map<String, String> f) {
        JSONObject r = new JSONObject();
        try {
            r.put("ret", OK);
            switch (name) {
                case "scancheck": scanCheck(f, r); break;
                case "useradd": userAdd(f); break;
                case "carlistshow": carlistShow(f, r); break;
                case "userdel": userDel(f); break;
                case "editinfoget": editinfoGet(f, r); break;
                case "userupdate": userUpdate(f); break;
                case "carusershow": caruserShow(f, r); break;
                case "lastpointget": lastpointGet(f, r); break;
                case "lastpointsget": lastpointsGet(f, r); break;
                case "switchget": switchGet(f, r); break;
                case "warnswitchset": warnSwitchSet(f); break;
                case "warnfdget": warnFDGet(f, r); break;
                case "warnfdset": warnFDSet(f); break;
                case "warnlistget": warnlistGet(f, r); break;
                case "fencelistshow": fencelistShow(f, r); break;
                case "fenceadd": fenceAdd(f, r); break;
                case "fenceupdate": fenceUpdate(f, r); break;
                case "fencedel": fenceDel(f); break;
                case "languageset": languageSet(f); break;
                case "pushuidupdate": pushuidUpdate(f); break;
                case "issueadd_android": issueAdd(f); break;
                default: return null;
            }
            return r;
        } catch (Refused e) {
            try {
                JSONObject refused = new JSONObject().put("ret", e.ret);
                // The app reads "status" of a fenceUpdate answer before its ret.
                return name.equals("fenceupdate") ? refused.put("status", "0") : refused;
            } catch (JSONException je) {
                throw new IllegalStateException(je);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void scanCheck(Map<String, String> f, JSONObject r) throws JSONException {
        String ser = f.getOrDefault("ser", "").trim(), key = f.getOrDefault("key", "").trim();
        String dev = text(f, "dev_uid");
        Car c = null;
        for (Car x : cars.values()) if (x.serial.equals(ser)) c = x;
        if (c == null) throw new Refused(1);
        if (!c.key.equals(key)) throw new Refused(2);
        if (c.user(dev) != null) throw new Refused(3);
        r.put("ser_id", String.valueOf(c.id)).put("ser_info", c.serial).put("identity", c.users.isEmpty() ? "1" : "2");
    }

    private void userAdd(Map<String, String> f) {
        String dev = text(f, "dev_uid"), name = text(f, "name"), rel = text(f, "relationship");
        String carInfo = text(f, "car_info");
        Car c = cars.get(integer(f, "ser_id"));
        if (c == null || !c.serial.equals(f.get("ser_info"))) throw new Refused(1);
        if (c.user(dev) != null) throw new Refused(3);
        addUser(c, dev, name, rel, carInfo, f.getOrDefault("push_uid", ""));
    }

    private void carlistShow(Map<String, String> f, JSONObject r) throws JSONException {
        String dev = text(f, "dev_uid");
        List<User> mine = new ArrayList<>();
        Map<User, Car> carOf = new HashMap<>();
        for (Car c : cars.values()) {
            User u = c.user(dev);
            if (u != null) { mine.add(u); carOf.put(u, c); }
        }
        if (mine.isEmpty()) throw new Refused(NOT_YOURS);
        mine.sort(Comparator.comparingLong(u -> u.seq));
        JSONArray a = new JSONArray();
        for (User u : mine) a.put(new JSONObject().put("USER_CAR_INFO", u.carInfo).put("USER_SER_ID", String.valueOf(carOf.get(u).id)));
        r.put("car_info_list", a);
    }

    private void userDel(Map<String, String> f) {
        Car c = myCar(f);
        User me = c.user(f.get("dev_uid").trim()), gone = c.user(text(f, "del_uid"));
        if (gone == null) throw new Refused(NOT_YOURS);
        if (gone != me && me.identity != 1) throw new Refused(NOT_ADMIN);
        c.users.remove(gone);
        if (gone.identity == 1 && !c.users.isEmpty()) c.users.get(0).identity = 1;
    }

    private void editinfoGet(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        User u = c.user(f.get("dev_uid").trim());
        r.put("info", new JSONArray().put(new JSONObject().put("SERIAL_INFO", c.serial)
                .put("USER_RELATIONSHIP", u.relationship).put("USER_NAME", u.name)
                .put("USER_CAR_INFO", u.carInfo).put("USER_IDENTITY", u.identity)));
    }

    private void userUpdate(Map<String, String> f) {
        Car c = myCar(f);
        String name = text(f, "name"), rel = text(f, "relationship"), carInfo = text(f, "car_info");
        User u = c.user(f.get("dev_uid").trim());
        u.name = name; u.relationship = rel; u.carInfo = carInfo;
    }

    private void caruserShow(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        String dev = f.get("dev_uid").trim();
        JSONArray a = new JSONArray();
        for (User u : c.users) if (!u.devUid.equals(dev)) a.put(new JSONObject().put("USER_NAME", u.name).put("USER_DEV_UID", u.devUid));
        r.put("user_list", a);
    }

    /** Wall-clock time in ms, read past anything that fakes System.currentTimeMillis. */
    private static long now() { return java.time.Clock.systemUTC().millis(); }

    private static String carTime(long t) { return utc("yyyyMMddHHmmss").format(new java.util.Date(t)); }

    private static List<Point> fixes(Car c) {
        List<Point> l = new ArrayList<>();
        for (int i = c.points.size() - 1; i >= 0; i--) if (c.points.get(i).lat * c.points.get(i).lon != 0) l.add(c.points.get(i));
        return l; // newest first
    }

    private void lastpointGet(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        if (c.points.isEmpty()) return;
        Point p = c.points.get(c.points.size() - 1);
        r.put("info", new JSONArray().put(new JSONObject().put("CAR_VOL", p.vol).put("CAR_SG", p.signal)
                .put("CAR_CTE", p.cte).put("CAR_OER", p.oer).put("CAR_EM", p.em).put("CAR_TM", carTime(p.time))));
        List<Point> fx = fixes(c);
        if (!fx.isEmpty()) {
            Point q = fx.get(0);
            r.put("info_pos", new JSONArray().put(new JSONObject().put("CAR_TM", carTime(q.time))
                    .put("CAR_LAT", q.lat).put("CAR_LONG", q.lon)));
        }
    }

    private void lastpointsGet(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        JSONArray a = new JSONArray();
        List<Point> fx = fixes(c);
        for (int i = 0; i < fx.size() && i < 5; i++) {
            Point p = fx.get(i);
            a.put(new JSONObject().put("CAR_TM", carTime(p.time)).put("CAR_LAT", String.valueOf(p.lat)).put("CAR_LONG", String.valueOf(p.lon)));
        }
        r.put("info", a);
    }

    private void switchGet(Map<String, String> f, JSONObject r) throws JSONException {
        String dev = text(f, "dev_uid");
        Car c;
        try { c = cars.get(integer(f, "ser_id")); } catch (Refused e) { c = null; }
        if (c == null) throw new Refused(1);
        if (c.user(dev) == null) throw new Refused(NOT_YOURS);
        r.put("car_type", c.type).put("car_warning", phoneSwitch.getOrDefault(dev, "1"));
    }

    private void warnSwitchSet(Map<String, String> f) {
        String dev = text(f, "dev_uid"), sw = text(f, "switch");
        if (!sw.equals("0") && !sw.equals("1")) throw new Refused(BAD_PARAM);
        phoneSwitch.put(dev, sw);
    }

    private void warnFDGet(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        if (c.theftStatus == 2 && now() >= c.theftDue) c.theftStatus = 1;
        r.put("status", c.theftStatus);
        if (c.theftStatus == 2) r.put("due_time", utc("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(c.theftDue)));
    }

    private void warnFDSet(Map<String, String> f) {
        Car c = myCar(f);
        int status = integer(f, "status"), duration = integer(f, "duration");
        if (status < 0 || status > 2 || duration < 0 || (status == 2 && duration == 0)) throw new Refused(BAD_PARAM);
        if (c.user(f.get("dev_uid").trim()).identity != 1) throw new Refused(NOT_ADMIN);
        c.theftStatus = status;
        c.theftDue = status == 2 ? now() + duration * 1000L : 0;
    }

    private void warnlistGet(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        int size = integer(f, "size"), index = integer(f, "index");
        if (size < 1 || size > 100 || index < 1) throw new Refused(BAD_PARAM);
        int from = (index - 1) * size;
        if (index > 1 && from >= c.warnings.size()) throw new Refused(1);
        JSONArray a = new JSONArray();
        SimpleDateFormat fmt = utc("yyyy-MM-dd HH:mm:ss");
        for (int i = from; i < c.warnings.size() && i < from + size; i++) {
            Warning w = c.warnings.get(i);
            a.put(new JSONObject().put("ID", String.valueOf(w.id)).put("WARNING_TITLE", w.title)
                    .put("STATE_TIME", fmt.format(new java.util.Date(w.time))).put("WARNING_TYPE", w.type));
        }
        r.put("warnlist", a);
    }

    private void fencelistShow(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        JSONArray a = new JSONArray();
        for (Fence fe : fences.values()) {
            if (fe.carId != c.id) continue;
            a.put(new JSONObject().put("ID", fe.id).put("RULE_NAME", fe.name).put("SER_ID", fe.carId)
                    .put("CEN_LAT", fe.lat).put("CEN_LONG", fe.lon).put("DISTANCE", fe.distance));
        }
        r.put("fence_info_list", a);
    }

    private void fenceFields(Map<String, String> f, Fence fe) {
        String name = text(f, "rule_name");
        double lat = number(f, "lat", -90, 90), lon = number(f, "long", -180, 180);
        double dist = number(f, "distance", Double.MIN_VALUE, 1e6);
        fe.name = name; fe.lat = lat; fe.lon = lon; fe.distance = dist;
    }

    private void fenceAdd(Map<String, String> f, JSONObject r) throws JSONException {
        Car c = myCar(f);
        Fence fe = new Fence();
        fenceFields(f, fe);
        fe.carId = c.id;
        fe.id = nextFenceId++;
        fences.put(fe.id, fe);
        r.put("id", fe.id);
    }

    private void fenceUpdate(Map<String, String> f, JSONObject r) throws JSONException {
        Fence fe = myFence(f);
        fenceFields(f, fe);
        r.put("status", "1");
    }

    private void fenceDel(Map<String, String> f) {
        fences.remove(myFence(f).id);
    }

    private void languageSet(Map<String, String> f) {
        String dev = text(f, "dev_uid");
        int lang = integer(f, "language");
        if (lang < 0 || lang > 3) throw new Refused(BAD_PARAM);
        phoneLanguage.put(dev, String.valueOf(lang));
    }

    private void pushuidUpdate(Map<String, String> f) {
        String dev = text(f, "dev_uid"), push = text(f, "push_uid");
        phonePushUid.put(dev, push);
        for (Car c : cars.values()) { User u = c.user(dev); if (u != null) u.pushUid = push; }
    }

    private void issueAdd(Map<String, String> f) {
        text(f, "dev_uid");
        int type = integer(f, "type");
        text(f, "content");
        text(f, "module");
        String phone = f.getOrDefault("phone", "").trim(), email = f.getOrDefault("email", "").trim();
        if (type != 1 && type != 2) throw new Refused(BAD_PARAM);
        if ((phone.isEmpty() || phone.equals("-")) && (email.isEmpty() || email.equals("-"))) throw new Refused(BAD_PARAM);
        String image = f.getOrDefault("image", "").trim();
        if (!image.isEmpty() && !image.equals("-")) {
            try {
                if (Base64.getMimeDecoder().decode(image).length == 0) throw new Refused(BAD_PARAM);
            } catch (IllegalArgumentException e) {
                throw new Refused(BAD_PARAM);
            }
        }
        issues++;
    }

    // ---- weather (OpenWeatherMap shape: temp in kelvin, humidity %, times in unix seconds) ----

    private static JSONObject weather(Map<String, String> f) {
        try {
            double lat, lon;
            try {
                lat = Double.parseDouble(f.getOrDefault("lat", "").trim());
                lon = Double.parseDouble(f.getOrDefault("lon", "").trim());
            } catch (NumberFormatException e) {
                return new JSONObject().put("cod", "400").put("message", "wrong latitude or longitude");
            }
            if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
                return new JSONObject().put("cod", "400").put("message", "wrong latitude or longitude");
            }
            long now = now() / 1000;
            double solarOffset = lon / 15 * 3600;                       // seconds east of UTC, by the sun
            int timezone = (int) Math.round(lon / 15) * 3600;
            int dayOfYear = java.time.Instant.ofEpochSecond(now + (long) solarOffset).atZone(java.time.ZoneOffset.UTC).getDayOfYear();
            double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365.0));
            double noon = Math.floor((now + solarOffset) / 86400.0) * 86400 - solarOffset + 43200;
            double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
            double halfDay = cosH >= 1 ? 0 : cosH <= -1 ? 43200 : Math.acos(cosH) / Math.PI * 43200;
            long sunrise = (long) (noon - halfDay), sunset = (long) (noon + halfDay);
            double hour = (((now + solarOffset) % 86400) + 86400) % 86400 / 3600.0;   // local solar hour
            double sinLat = Math.sin(Math.toRadians(lat));
            double celsius = 30 - 40 * sinLat * sinLat
                    + 12 * sinLat * (Math.toDegrees(decl) / 23.44)          // summer of that hemisphere
                    + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24);
            int humidity = (int) Math.round(Math.max(15, Math.min(98,
                    62 + 22 * Math.cos(2 * Math.PI * (hour - 5) / 24) - 15 * Math.abs(lat) / 90)));
            int id; String main, description;
            if (humidity >= 80) { id = celsius < 0 ? 600 : 500; main = celsius < 0 ? "Snow" : "Rain"; description = celsius < 0 ? "light snow" : "light rain"; }
            else if (humidity >= 74) { id = 701; main = "Mist"; description = "mist"; }
            else if (humidity >= 65) { id = 803; main = "Clouds"; description = "broken clouds"; }
            else if (humidity >= 55) { id = 801; main = "Clouds"; description = "few clouds"; }
            else { id = 800; main = "Clear"; description = "clear sky"; }
            double kelvin = Math.round((celsius + 273.15) * 100) / 100.0;
            return new JSONObject()
                    .put("coord", new JSONObject().put("lon", lon).put("lat", lat))
                    .put("weather", new JSONArray().put(new JSONObject().put("id", id).put("main", main).put("description", description)))
                    .put("main", new JSONObject().put("temp", kelvin).put("humidity", humidity))
                    .put("dt", now)
                    .put("sys", new JSONObject().put("sunrise", sunrise).put("sunset", sunset))
                    .put("timezone", timezone)
                    .put("name", String.format(Locale.US, "%.2f,%.2f", lat, lon))
                    .put("cod", 200);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
