/*
 * Reads the device's position on the calling thread, then fetches and parses the reading on a new
 * worker thread and posts the result back through a main-looper handler. weatherForCurrentLocation
 * drives the flow: lastKnownLocation supplies the coordinates, the query URL is built from the
 * string resource, and load does the HTTP call and JSON parsing. Each stage that fails stops the
 * chain with a log line, so callers must not block waiting for a result.
 */
package com.lansanex.prochrono.app.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lansanex.prochrono.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the weather service named by R.string.weather_service_url for the reading at the device's
 * last known location: GET url?lat=..&lon=.. answered by {"temperature": F, "pressure": inHg}.
 * The request runs off the main thread and the callback runs on it. Without a location or an
 * answer the callback is not called.
 */
public class LansaNexWeatherAPI implements WeatherAPI {

    private Context context;
    /**
     * Bound to the main looper when the object is built, so a post from the worker thread always
     * runs on the main thread, whichever thread constructed this object.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LansaNexWeatherAPI(Context context) {
        this.context = context;
    }

    @Override
    public void weatherForCurrentLocation(final WeatherCallback callback) {
        Location location = lastKnownLocation();
        if (location == null) {
            Log.w("CHRONO", "No location known, weather not loaded");
            return;
        }
        // The doubles are appended with their default text form, e.g. 41.5 and -87.25 give
        // "?lat=41.5&lon=-87.25".
        final String url = context.getString(R.string.weather_service_url)
                + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();

        // Each call starts its own thread, so two quick calls may deliver their callbacks in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Weather weather = load(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.weatherLoaded(weather);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Logged only; the callback is skipped for this request.
                    Log.w("CHRONO", "Weather not loaded: " + e);
                }
            }
        }).start();
    }

    private Weather load(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any other status, e.g. 404, becomes IOException("HTTP 404") and reaches the log in
            // the worker.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops the line breaks, which JSON does not need between tokens.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(body.toString());
            // A missing key throws JSONException, so a partial answer yields no reading.
            return new Weather(json.getDouble("temperature"), json.getDouble("pressure"));
        } finally {
            // Runs after the status error as well as after a parse failure.
            connection.disconnect();
        }
    }

    /**
     * The first last known location among GPS, network and passive, or null.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        // Providers are tried in array order, and the first non-null fix wins even if a later
        // provider holds a newer one.
        for (String provider : providers) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException e) {
                Log.w("CHRONO", "No location permission for " + provider);
            }
        }
        return null;
    }
}
