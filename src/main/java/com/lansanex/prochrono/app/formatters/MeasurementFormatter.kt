/*
 * Chooses the distance unit label from the activity's string resources, based on the measurement
 * system.
 */
package com.lansanex.prochrono.app.formatters

import android.app.Activity
import com.lansanex.prochrono.app.R
import com.lansanex.prochrono.app.data.ShotList

class MeasurementFormatter(val activity: Activity) {
    fun format(measurement: ShotList.Measurement): String {
        // Only IMPERIAL gives the feet string, and every other Measurement value gets the meters
        // string.
        return if (measurement == ShotList.Measurement.IMPERIAL)
            activity.resources.getString(R.string.measurement_feet)
        else
            activity.resources.getString(R.string.measurement_meters)
    }
}
