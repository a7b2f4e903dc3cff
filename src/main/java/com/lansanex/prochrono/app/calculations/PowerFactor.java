/*
 * Returns weight times velocity divided by 1000, with extra scale factors when the measurement is
 * not imperial; for example, imperial 150 and 1000 give 150.0.
 */
package com.lansanex.prochrono.app.calculations;

import com.lansanex.prochrono.app.data.ShotList;

public class PowerFactor {

    public static double calculatePowerFactor(ShotList.Measurement measurement, int fps, float weight)
    {

        if(measurement != ShotList.Measurement.IMPERIAL)
            return ((weight * 0.0647989 * fps) * 50.631) / 1000f;
        else
            return ((double) weight * fps) / 1000f;
    }
}
