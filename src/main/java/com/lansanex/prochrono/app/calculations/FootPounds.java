/*
 * Computes projectile energy from velocity and weight, choosing the imperial or the metric formula
 * by the ShotList measurement setting.
 */
package com.lansanex.prochrono.app.calculations;

import com.lansanex.prochrono.app.data.ShotList;

public class FootPounds {

    public static double calculateFootPounds(int fps, float weight)
    {
        // Casting fps to double before squaring keeps fps * fps from overflowing int; for example,
        // 150 and 1000 give 150 * 1000000 / 450395 ≈ 333.0.
        return (weight * ((double) fps * fps)) / 450395.0;
    }

    public static double calculateMeterKilograms(int fps, float weight)
    {
        // The same inputs give 150 * 1000000 / 2 * 0.0647989 / 1000 ≈ 4859.9.
        return ((weight * Math.pow(fps,2.0))/2) * 0.0647989 / 1000f;
    }

    public static double calculateEnergy(int fps, float weight, ShotList.Measurement measurement)
    {
        if(measurement == ShotList.Measurement.IMPERIAL)
            return calculateFootPounds(fps, weight);
        else
            return calculateMeterKilograms(fps, weight);
    }
}
