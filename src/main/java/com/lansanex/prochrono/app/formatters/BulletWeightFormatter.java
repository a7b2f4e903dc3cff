package com.lansanex.prochrono.app.formatters;

/**
 * Format the bullet weight for display in the app.
 *
 *
 */
public class BulletWeightFormatter {
    public BulletWeightFormatter() {

    }

    /**
     * Format the given weight
     *
     * @param weight weight value to format
     * @return Formatted string
     */
    public String format(float weight) {
        // One decimal place in the default locale, so 55 gives "55.0"; the separator may be a
        // comma.
        return String.format("%.1f", weight);
    }
}
