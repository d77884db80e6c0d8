/*
 * Shows the current weather for the last known coordinates in an inflated layout, backed by one
 * database row per car. init builds the views and first fills them from the stored Car row. Unless
 * both coordinate strings are "0.0", it then queues a GET to the weather API, whose reply redraws
 * the views and overwrites that row. refreshWeather repeats the request, and refreshTime only
 * redraws the clock from a stored offset. Both use the queue and views that init assigns, so init
 * must run first.
 */
package com.fenvivio.a54iocar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.a54iocar.data.Car;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * The LinearLayout itself gets no children here; init returns a separately inflated view, and the
 * view fields below point into that layout.
 */
public class WusWeatherLayout extends LinearLayout {
    /**
     * Log tag shared by the coordinate, reply and parse-error messages.
     */
    private String TAG = "weatherForecast";
    private Context context;
    private View view;
    Button goToWeatherWebsite;
    RequestQueue queue;
    ImageView locationImage;
    ImageView dayNightImage;
    ImageView weatherImage;
    TextView dateView;
    TextView timeView;
    TextView tempratureView;
    TextView humidityView;
    TextView weatherAdvice;
    /**
     * Base request ending in "lat="; init and refreshWeather append the latitude, then "&lon=" and
     * the longitude.
     */
    String getWeatherForecastUrl = "http://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_API_KEY&lat=";
    private ToolFunctions myToolFunctions = new ToolFunctions();
    /**
     * Only stores the context; no views exist until init runs.
     */
    public WusWeatherLayout(Context context) {
        super(context);
    }

    /**
     * Returns a new view inflated against viewGroup but not attached to it, so the caller must add
     * it. Stored values are shown at once, and a live reply may replace them later.
     */
    public View init(ViewGroup viewGroup) {
        // Kept in a field because refreshWeather adds its requests to the same queue.
        queue = MainActivity.getQueue();
        //send json request to get weather
        WusJsonObjectRequest getWeatherForecastRequest = new WusJsonObjectRequest(Request.Method.GET,
                getWeatherForecastUrl + myToolFunctions.getLastLat() + "&lon=" + myToolFunctions.getLastLon(), null,
                null, new Response.Listener<JSONObject>() {
            // Runs when the reply arrives, which can only be after the queue.add near the end of
            // init, so every view field it writes has been assigned by then.
            @Override
            public void onResponse(JSONObject jsonObject) {
                // All seven reads come before any view or row change, so a reply lacking any of
                // these keys changes nothing and is only logged.
                try {
                    Integer dt = jsonObject.getInt("dt");
                    Integer timezone = jsonObject.getInt("timezone");//second
                    Double temperatureValue = jsonObject.getJSONObject("main").getDouble("temp");//kelvin
                    // Read as a string so it can be shown unchanged and also parsed to an int for
                    // storage.
                    String humidityString = jsonObject.getJSONObject("main").getString("humidity");
                    Integer weatherSunrise = jsonObject.getJSONObject("sys").getInt("sunrise");
                    Integer weatherSunset = jsonObject.getJSONObject("sys").getInt("sunset");
                    // Only the first entry of the weather array decides the icon.
                    Integer weatherID = jsonObject.getJSONArray("weather").getJSONObject(0).getInt("id");
                    // Times equal to sunrise or sunset count as day here; the stored-value check
                    // in init uses strict comparisons instead.
                    if (dt >= weatherSunrise && dt <= weatherSunset) {
                        dayNightImage.setImageResource(R.drawable.icon_sun);
                    }
                    else {
                        dayNightImage.setImageResource(R.drawable.moon_and_stars);
                    }
                    // Shifting now by the location's offset in seconds and then formatting at zero
                    // offset gives the location's wall clock: at 12:00 UTC with timezone 3600 the
                    // view shows 13:00:00. The offset is multiplied as an int; 50400 s gives
                    // 50,400,000 ms, well within range.
                    Date date = new Date(System.currentTimeMillis() + timezone * 1000);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // This reply always uses the 24-hour pattern, unlike refreshWeather and
                    // refreshTime, which follow getTimeMode.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    // The offset is already added to the instant, so formatting must not add
                    // another; if the ID were not recognized, TimeZone falls back to GMT, also
                    // zero offset.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                    String dateString = dateFormat.format(date);
                    String timeString = timeFormat.format(date);
                    dateView.setText(dateString);
                    timeView.setText(timeString);
                    // With no row for the current car id, a new Car for it is filled and saved
                    // instead.
                    List<Car> cars = LitePal.where("carId = ?", myToolFunctions.getCurrentCarId() + "").limit(1).find(Car.class);
                    Car car;
                    if (cars.size() == 0) {
                        car = new Car();
                        car.setCarId(myToolFunctions.getCurrentCarId());
                    } else {
                        car = cars.get(0);
                    }
                    // intValue truncates, so 293.7 K is stored as 293. init later shows that as 19
                    // Celsius, while this reply shows 20.
                    car.setWeatherTemprature(temperatureValue.intValue());
                    car.setWeatherHumitity(Integer.parseInt(humidityString));
                    car.setWeatherTimezone(timezone);
                    car.setWeatherSunrise(weatherSunrise);
                    car.setWeatherSunset(weatherSunset);
                    car.setWeatherDate(dateString);
                    car.setWeatherTime(timeString);
                    car.setWeatherRefreshTime(dt);
                    car.setWeatherID(weatherID);
                    // Inserts a new Car or updates the found row; that row is what init draws from
                    // before the next reply arrives.
                    car.save();
                    // The first matching range wins. 300-321, 500-504 and 520-531 share the rain
                    // image, and 511 and 600-622 share the snow image. Ids outside every range,
                    // such as 505 or 772, set no icon and leave the previous image in place.
                    if (weatherID >= 200 && weatherID <= 232) {
                        //storm
                        weatherImage.setImageResource(R.drawable.weather_storm);
                    }
                    else if (weatherID == 800) {
                        //sun
                        weatherImage.setImageResource(R.drawable.weather_sunny);
                    }
                    else if (weatherID >= 300 && weatherID <= 321) {
                        //drizzle
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID >= 500 && weatherID <= 504) {
                        //rain
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID == 511){
                        //freezing rain
                        weatherImage.setImageResource(R.drawable.weather_snow);
                    }
                    else if (weatherID >= 520 && weatherID <= 531) {
                        //shower rain
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID >= 600 && weatherID <= 622) {
                        //snow
                        weatherImage.setImageResource(R.drawable.weather_snow);
                    }
                    else if (weatherID >= 701 && weatherID <= 771) {
                        //fog
                        weatherImage.setImageResource(R.drawable.weather_fog);
                    }
                    else if (weatherID == 781) {
                        //tornado
                        weatherImage.setImageResource(R.drawable.weather_tornado);
                    }
                    else if (weatherID >= 801 && weatherID <= 804) {
                        //clouds
                        weatherImage.setImageResource(R.drawable.weather_normal);
                    }
                    // The product is zero when either coordinate is zero, so "?" is shown then
                    // even though the request was sent; init's send test skips only when both
                    // strings are exactly "0.0".
                    if (Float.parseFloat(myToolFunctions.getLastLat())*Float.parseFloat(myToolFunctions.getLastLon()) != 0) {
                        // Fahrenheit when the language setting is 3, or when it is 0 and the
                        // system language is 3; Celsius otherwise.
                        if (myToolFunctions.getLanguage() == 3 || (myToolFunctions.getLanguage() == 0 && myToolFunctions.getSystemLanguage() == 3)) {
                            // Converted from Kelvin, then truncated toward zero: 293.7 K gives
                            // 68.99, shown as 68.
                            tempratureView.setText(String.format(Locale.US, "%d", (int) ((temperatureValue - 273.15) * 9 / 5 + 32)));
                        } else {
                            tempratureView.setText(String.format(Locale.US, "%d", (int) (temperatureValue - 273.15)));
                        }
                        humidityView.setText(humidityString);
                    } else {
                        tempratureView.setText("?");
                        humidityView.setText("?");
                    }
                    Log.d(TAG, "dt is " + dt + ", timezone is " + timezone + "iconId is" + weatherID + ", date is " + dateString + ", time is " + timeString);
                } catch (JSONException e) {
                    // Logs the failure with the exception wrapped in a Volley error response; the
                    // views and the row keep their earlier values.
                    Log.d(TAG, "parse string as JSONObject error" + Response.error(new ParseError(e)));
                }
            }
        }, new Response.ErrorListener() {
            // Request failures are ignored, so the stored values drawn by init stay on screen.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        context = getContext();
        // With attachToRoot false, viewGroup supplies only layout parameters.
        view = LayoutInflater.from(context).inflate(R.layout.weather_layout, viewGroup, false);
        locationImage = view.findViewById(R.id.weather_picture1);
        // A fixed icon, set once; nothing else in this class changes it.
        locationImage.setImageResource(R.drawable.alarm_clock);

        // If the current car has no row yet, a blank Car with its id is saved and then looked up
        // again.
        List<Car> cars = LitePal.where("carId = ?", myToolFunctions.getCurrentCarId() + "").limit(1).find(Car.class);
        Car car;
        if(cars.size() == 0) {
            car = new Car();
            car.setCarId(myToolFunctions.getCurrentCarId());
            car.save();
            car = LitePal.where("carId = ?",myToolFunctions.getCurrentCarId() + "").limit(1).find(Car.class).get(0);
        }
        else car = cars.get(0);

        dayNightImage = view.findViewById(R.id.weather_picture2);
        // Strict comparisons: when the refresh time equals sunrise or sunset, this draws the moon,
        // where the live reply would draw the sun.
        if(car.getWeatherRefreshTime() > car.getWeatherSunrise() && car.getWeatherRefreshTime() < car.getWeatherSunset()) dayNightImage.setImageResource(R.drawable.icon_sun);
        else dayNightImage.setImageResource(R.drawable.moon_and_stars);

        dateView = view.findViewById(R.id.weather_date);
        // Shows the date and time saved with the last reply, not the current time, until
        // refreshTime or a new reply replaces them.
        dateView.setText(car.getWeatherDate());

        timeView = view.findViewById(R.id.weather_time);
        timeView.setText(car.getWeatherTime());

        weatherImage = view.findViewById(R.id.weather_image);
        // Same id ranges as the reply handlers, applied to the stored id; an id outside them
        // leaves the layout's own image.
        if (car.getWeatherID() >= 200 && car.getWeatherID() <= 232) {
            //storm
            weatherImage.setImageResource(R.drawable.weather_storm);
        }
        else if (car.getWeatherID() == 800) {
            //sun
            weatherImage.setImageResource(R.drawable.weather_sunny);
        }
        else if (car.getWeatherID() >= 300 && car.getWeatherID() <= 321) {
            //drizzle
            weatherImage.setImageResource(R.drawable.weather_rain);
        }
        else if (car.getWeatherID() >= 500 && car.getWeatherID() <= 504) {
            //rain
            weatherImage.setImageResource(R.drawable.weather_rain);
        }
        else if (car.getWeatherID() == 511){
                //freezing rain
            weatherImage.setImageResource(R.drawable.weather_snow);
        }
        else if (car.getWeatherID() >= 520 && car.getWeatherID() <= 531) {
            //shower rain
            weatherImage.setImageResource(R.drawable.weather_rain);
        }
        else if (car.getWeatherID() >= 600 && car.getWeatherID() <= 622) {
            //snow
            weatherImage.setImageResource(R.drawable.weather_snow);
        }
        else if (car.getWeatherID() >= 701 && car.getWeatherID() <= 771) {
            //fog
            weatherImage.setImageResource(R.drawable.weather_fog);
        }
        else if (car.getWeatherID() == 781) {
            //tornado
            weatherImage.setImageResource(R.drawable.weather_tornado);
        }
        else if (car.getWeatherID() >= 801 && car.getWeatherID() <= 804) {
            //clouds
            weatherImage.setImageResource(R.drawable.weather_normal);
        }


        tempratureView = view.findViewById(R.id.weather_temperature_value);
        humidityView = view.findViewById(R.id.weather_humidity_value);
        // Same zero-coordinate rule and unit choice as the reply, but applied to the stored
        // whole-Kelvin value.
        if (Float.parseFloat(myToolFunctions.getLastLat())*Float.parseFloat(myToolFunctions.getLastLon()) != 0) {
            if (myToolFunctions.getLanguage() == 3 || (myToolFunctions.getLanguage() == 0 && myToolFunctions.getSystemLanguage() == 3)) {
                // Converted as the live reply is, then truncated: a stored 300 gives 80.33, shown
                // as 80.
                tempratureView.setText(String.format(Locale.US,"%d",(int) ((car.getWeatherTemprature() - 273.15) * 9 / 5 + 32)));
            }
            else tempratureView.setText(String.format(Locale.US, "%d",(int) (car.getWeatherTemprature() - 273.15)));
            // toString is called on the stored humidity directly, so the row must hold a humidity
            // value here.
            humidityView.setText(car.getWeatherHumitity().toString());
        }
        else {
            tempratureView.setText("?");
            humidityView.setText("?");
        }

        Log.d(TAG, "lat is " + myToolFunctions.getLastLat() + " ,long is " + myToolFunctions.getLastLon());
        // Sent unless both strings are exactly "0.0"; a value written as "0" or "0.00" still
        // sends. Every view the reply writes is assigned above this point.
        if (!myToolFunctions.getLastLat().equals("0.0") || !myToolFunctions.getLastLon().equals("0.0")) {
            queue.add(getWeatherForecastRequest);
        }

        goToWeatherWebsite = view.findViewById(R.id.access_weather_web_button);
        goToWeatherWebsite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL opens in whatever app handles ACTION_VIEW, started from the layout's
                // context.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.weather.com"));
                getContext().startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Redraws only the date and time from the stored car offset and the current clock, without any
     * request. It uses the same shift-then-format-at-zero method as the reply handlers, and needs
     * dateView and timeView from init.
     */
    public void refreshTime() {
        // The offset in seconds comes from ToolFunctions, not from a reply. With -18000 at 17:00
        // UTC, the view shows 12:00:00, or 12:00:00 PM in 12-hour mode.
        Integer timezone = myToolFunctions.getCarTimeZone();
        Date date = new Date(System.currentTimeMillis() + timezone * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat;
        // true picks the 24-hour pattern; false picks the 12-hour one with an AM/PM marker.
        if (myToolFunctions.getTimeMode()) timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        else timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
        String dateString = dateFormat.format(date);
        String timeString = timeFormat.format(date);
        dateView.setText(dateString);
        timeView.setText(timeString);
    }

    /**
     * Sends a fresh request with the current coordinates on every call, with no zero-coordinate
     * check. Its reply handler matches init's, except that the time follows getTimeMode. queue and
     * the views come from init, so init must run first.
     */
    public void refreshWeather() {
        WusJsonObjectRequest getWeatherForecastRequest = new WusJsonObjectRequest(Request.Method.GET,
                getWeatherForecastUrl + myToolFunctions.getLastLat() + "&lon=" + myToolFunctions.getLastLon(), null,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Integer dt = jsonObject.getInt("dt");
                    Integer timezone = jsonObject.getInt("timezone");//second
                    Double temperatureValue = jsonObject.getJSONObject("main").getDouble("temp");//kelvin
                    String humidityString = jsonObject.getJSONObject("main").getString("humidity");
                    Integer weatherSunrise = jsonObject.getJSONObject("sys").getInt("sunrise");
                    Integer weatherSunset = jsonObject.getJSONObject("sys").getInt("sunset");
                    Integer weatherID = jsonObject.getJSONArray("weather").getJSONObject(0).getInt("id");
                    if (dt >= weatherSunrise && dt <= weatherSunset) {
                        dayNightImage.setImageResource(R.drawable.icon_sun);
                    }
                    else {
                        dayNightImage.setImageResource(R.drawable.moon_and_stars);
                    }
                    Date date = new Date(System.currentTimeMillis() + timezone * 1000);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    SimpleDateFormat timeFormat;
                    // The string saved below keeps this chosen pattern, so init later shows it
                    // exactly as formatted here.
                    if (myToolFunctions.getTimeMode()) timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    else timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                    String dateString = dateFormat.format(date);
                    String timeString = timeFormat.format(date);
                    dateView.setText(dateString);
                    timeView.setText(timeString);
                    // If no row exists, a new Car for the current car id receives the response
                    // values and is saved.
                    List<Car> cars = LitePal.where("carId = ?", myToolFunctions.getCurrentCarId() + "").limit(1).find(Car.class);
                    Car car;
                    if(cars.size() == 0) {
                        car = new Car();//create new car
                        car.setCarId(myToolFunctions.getCurrentCarId());
                    }
                    else car = cars.get(0);
                    car.setWeatherTemprature(temperatureValue.intValue());
                    car.setWeatherHumitity(Integer.parseInt(humidityString));
                    car.setWeatherTimezone(timezone);
                    car.setWeatherSunrise(weatherSunrise);
                    car.setWeatherSunset(weatherSunset);
                    car.setWeatherDate(dateString);
                    car.setWeatherTime(timeString);
                    car.setWeatherRefreshTime(dt);
                    car.setWeatherID(weatherID);
                    // Each reply overwrites the single row for the current car with its own
                    // values.
                    car.save();
                    if (weatherID >= 200 && weatherID <= 232) {
                        //storm
                        weatherImage.setImageResource(R.drawable.weather_storm);
                    }
                    else if (weatherID == 800) {
                        //sun
                        weatherImage.setImageResource(R.drawable.weather_sunny);
                    }
                    else if (weatherID >= 300 && weatherID <= 321) {
                        //drizzle
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID >= 500 && weatherID <= 504) {
                        //rain
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID == 511){
                        //freezing rain
                        weatherImage.setImageResource(R.drawable.weather_snow);
                    }
                    else if (weatherID >= 520 && weatherID <= 531) {
                        //shower rain
                        weatherImage.setImageResource(R.drawable.weather_rain);
                    }
                    else if (weatherID >= 600 && weatherID <= 622) {
                        //snow
                        weatherImage.setImageResource(R.drawable.weather_snow);
                    }
                    else if (weatherID >= 701 && weatherID <= 771) {
                        //fog
                        weatherImage.setImageResource(R.drawable.weather_fog);
                    }
                    else if (weatherID == 781) {
                        //tornado
                        weatherImage.setImageResource(R.drawable.weather_tornado);
                    }
                    else if (weatherID >= 801 && weatherID <= 804) {
                        //clouds
                        weatherImage.setImageResource(R.drawable.weather_normal);
                    }
                    if (Float.parseFloat(myToolFunctions.getLastLat())*Float.parseFloat(myToolFunctions.getLastLon()) != 0) {
                        if (myToolFunctions.getLanguage() == 3 || (myToolFunctions.getLanguage() == 0 && myToolFunctions.getSystemLanguage() == 3)) {
                            tempratureView.setText(String.format(Locale.US, "%d", (int) ((temperatureValue - 273.15) * 9 / 5 + 32)));
                        } else {
                            tempratureView.setText(String.format(Locale.US, "%d", (int) (temperatureValue - 273.15)));
                        }
                        humidityView.setText(humidityString);
                    } else {
                        tempratureView.setText("?");
                        humidityView.setText("?");
                    }
                    Log.d(TAG, "dt is " + dt + ", timezone is " + timezone + "iconId is" + weatherID + ", date is " + dateString + ", time is " + timeString);
                } catch (JSONException e) {
                    Log.d(TAG, "parse string as JSONObject error" + Response.error(new ParseError(e)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        // Each call queues a new request; earlier ones stay queued and are not cancelled.
        queue.add(getWeatherForecastRequest);
    }
}
