package com.lansanex.prochrono.app.formatters;

/**
 * Create a string representation of the average of a string of shots
 *
 *
 */
public class AverageFormatter {
    public AverageFormatter() {

    }

    /**
     * Create a string representation for the given average
     *
     * @param average average value to format
     * @return Formatted String
     */
    public String format(float average) {
        // The cast truncates toward zero: 2845.9 gives "2845".
        return String.format("%d", (int)average);
    }
}
