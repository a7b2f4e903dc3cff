/*
 * Appends the grains suffix to a weight string given by the caller, so "45" becomes "45 gr.".
 */
package com.lansanex.prochrono.app.formatters

import com.lansanex.prochrono.app.data.ShotList

class GrainsFormatter {
    fun format(measurement: ShotList.Measurement, weight: String): String {
        return weight + " gr."
    }
}
