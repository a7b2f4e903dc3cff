/*
 * Summarises the power factor of a list of shots. calculate runs each shot's velocity through
 * PowerFactor with one shared weight and measurement. It then stores the average, lowest and
 * highest values in a new instance.
 */
package com.lansanex.prochrono.app.calculations;

import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;

public class PowerFactorSummary {

    private double average;
    private double spreadMin;
    private double spreadMax;

    public static PowerFactorSummary calculate(float weight, Shot[] data, ShotList.Measurement measurement)
    {
        PowerFactorSummary result = new PowerFactorSummary();

        double counts = 0;
        double average = 0;
        // min starts at the largest double so the first shot replaces it; max starts at 0.
        double min = Double.MAX_VALUE;
        double max = 0;
        double total = 0;

        if(data != null)
            for(Shot s : data)
            {
                double powerFactor = PowerFactor.calculatePowerFactor(measurement, s.getFeetPerSec(), weight);
                min = Math.min(powerFactor, min);
                max = Math.max(powerFactor, max);
                total += powerFactor;
                counts++;
            }

        // With null or empty data nothing is counted, so average, min and max all come back 0, not
        // MAX_VALUE. For example, imperial weight 150 with 1000 and 1100 fps gives 150 and 165,
        // average 157.5.
        if(counts > 0)
            average = total / counts;
        else
        {
            min = 0;
            max = 0;
        }

        result.setAverage(average);
        result.setSpreadMax(max);
        result.setSpreadMin(min);

        return result;

    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public double getSpreadMin() {
        return spreadMin;
    }

    public void setSpreadMin(double spreadMin) {
        this.spreadMin = spreadMin;
    }

    public double getSpreadMax() {
        return spreadMax;
    }

    public void setSpreadMax(double spreadMax) {
        this.spreadMax = spreadMax;
    }
}
