/*
 * Joins a velocity value with its unit, m/s for metric and ft/s otherwise, from either an integer
 * or text the caller has already formatted.
 */
package com.lansanex.prochrono.app.formatters

import com.lansanex.prochrono.app.data.ShotList
import java.util.Locale

class VelocityFormatter {
    fun format(measurement: ShotList.Measurement, velocity: Int): String {
        // Converts the number to text and delegates, so 850 with IMPERIAL gives "850 ft/s".
        return format(measurement, velocity.toString())
    }

    fun format(measurement: ShotList.Measurement, velocity: String):String {
        // Only METRIC maps to m/s, and every other measurement value gets ft/s.
        val measurementStr = if (measurement == ShotList.Measurement.METRIC)
            "m/s"
        else
            "ft/s"
        return String.format(Locale.getDefault(), "%s %s", velocity, measurementStr)
    }

}
