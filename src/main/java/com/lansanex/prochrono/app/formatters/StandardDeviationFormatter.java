package com.lansanex.prochrono.app.formatters;

/**
 * Converts a standard deviation float into a string
 *
 *
 */
public class StandardDeviationFormatter {
    public StandardDeviationFormatter() {

    }

    /**
     * Format the given standard deviation
     *
     * @param standardDeviation standard deviation to be formatted
     * @return Formatted string
     */
    public String format(float standardDeviation) {
        // Math.round rounds half up, so 12.5 gives "13".
        return String.format("%d", Math.round(standardDeviation));
    }
}
