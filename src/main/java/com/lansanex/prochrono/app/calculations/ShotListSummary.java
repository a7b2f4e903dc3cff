/*
 * Summarises shot velocities in two passes. The first pass finds the count, lowest, highest,
 * spread and average. The second pass computes the population standard deviation. Results go into
 * an instance that only calculate can build.
 */
package com.lansanex.prochrono.app.calculations;

import com.lansanex.prochrono.app.data.Shot;

public class ShotListSummary {

    int numberOfShots = 0;
    int spread = 0;
    int spreadMin = 0;
    int spreadMax = 0;
    float average = 0f;
    float standardDeviation = 0f;

    private ShotListSummary() {}

    public static ShotListSummary calculate(Shot[] data)
    {
        ShotListSummary summary = new ShotListSummary();

        // data must not be null, since its length is read first.
        summary.numberOfShots = data.length;

        int total = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        double mean = 0.0;
        double variance = 0.0;

        // Count the total and get min and max
        for(Shot s : data)
        {
            int newFPS = s.getFeetPerSec();
            if(s.getFeetPerSec() > max)
                max = newFPS;
            if(s.getFeetPerSec() < min)
                min = newFPS;
            total += newFPS;
        }

        // Check for the edge case where there is no data yet
        if(total == 0)
        {
            max = 0;
            min = 0;
        }

        // Store the data
        summary.spreadMax = max;
        summary.spreadMin = min;
        summary.spread = max - min;

        if(data.length != 0)
        {
            // total is an int, so the float and double casts keep the fractional part of the
            // average.
            summary.average = total / (float)data.length;
            mean = total / (double)data.length;
        }

        // Calculate the standard deviation
        try
        {
            for (int i = 0; i < data.length; i++) {

                double num = data[i].getFeetPerSec();

                variance += Math.pow((num - mean), 2);
            }

            // This divides by the shot count, not count minus one; for example, 1000, 1010 and
            // 1020 give squares summing to 200, then 200 / 3 ≈ 66.7 and a deviation of about 8.16.
            // With no shots, 0.0 / 0 gives NaN.
            summary.standardDeviation = (float)Math.sqrt(variance / data.length);

        } catch(Exception e)
        {
            // Leave the standard deviation unset if it cannot be calculated
        }

        return summary;

    }

    public int getNumberOfShots() {
        return numberOfShots;
    }

    public int getSpread() {
        return spread;
    }

    public int getSpreadMin() {
        return spreadMin;
    }

    public int getSpreadMax() {
        return spreadMax;
    }

    public float getAverage() {
        return average;
    }

    public float getStandardDeviation() {
        return standardDeviation;
    }
}
