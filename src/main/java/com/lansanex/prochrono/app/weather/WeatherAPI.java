package com.lansanex.prochrono.app.weather;

/**
 * Source of the current weather at the device's location.
 */
public interface WeatherAPI {

    interface WeatherCallback {
        void weatherLoaded(Weather weather);
    }

    /**
     * Calls back on the main thread with the reading, and only when there is one.
     */
    void weatherForCurrentLocation(WeatherCallback callback);
}
