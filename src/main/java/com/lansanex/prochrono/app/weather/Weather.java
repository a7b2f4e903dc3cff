package com.lansanex.prochrono.app.weather;

/**
 * One weather reading: temperature in degrees Fahrenheit and barometric pressure in inches of
 * mercury.
 */
public class Weather {
    private Double temperature;
    private Double pressure;

    public Weather(Double temperature, Double pressure) {
        this.temperature = temperature;
        this.pressure = pressure;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getPressure() {
        return pressure;
    }
}
