/*
 * Renders an energy value as text with exactly two decimal places.
 */
package com.lansanex.prochrono.app.formatters

import java.util.Locale

class FootPoundsFormatter {
    fun format(footPounds: Double): String {
        // The fixed English locale keeps a dot separator, so 3.5 becomes "3.50".
        return String.format(Locale.ENGLISH, "%.02f", footPounds)
    }
}
