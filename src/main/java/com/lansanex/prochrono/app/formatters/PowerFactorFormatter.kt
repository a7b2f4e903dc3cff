/*
 * Renders a power factor as a whole number by truncating it toward zero.
 */
package com.lansanex.prochrono.app.formatters

import com.lansanex.prochrono.app.data.ShotList

class PowerFactorFormatter {

    fun format(measurement: ShotList.Measurement, powerFactor: Double):String {
        return format(powerFactor)
    }

    fun format(powerFactor: Double): String {
        // toInt drops the fraction rather than rounding, so 179.9 becomes "179".
        return String.format("%d", powerFactor.toInt())
    }
}
