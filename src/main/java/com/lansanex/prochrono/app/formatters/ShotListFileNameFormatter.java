package com.lansanex.prochrono.app.formatters;

import java.util.regex.Pattern;

/**
 * Transform a shot list name into a file name suitable for saving to the SD card
 *
 *
 */
public class ShotListFileNameFormatter {
    /**
     * Applied after lowercasing, so any character outside a-z and 0-9 becomes "_", including
     * accented letters.
     */
    public static final Pattern invalidCharacterReplacementPattern = Pattern.compile("[^a-z0-9]");
    public static final Pattern duplicateUnderscorePattern = Pattern.compile("_{2,}");

    public String suffix = "csv";

    /**
     * File names are extended with ".csv"
     */
    public ShotListFileNameFormatter() {

    }

    /**
     * File names are extended with a custom extension
     *
     * @param suffix Extension to use for the file
     */
    public ShotListFileNameFormatter(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Create a filename from a shot list name
     *
     * @param shotListName name of the shot list to use to create a file name.
     * @return Formatted file name
     */
    public String format(String shotListName) {
        String preparedName = invalidCharacterReplacementPattern.matcher(shotListName.toLowerCase()).replaceAll("_");
        // Collapses runs of underscores: "My Load #2" becomes "my_load__2", then "my_load_2".
        // Leading and trailing underscores are kept.
        preparedName = duplicateUnderscorePattern.matcher(preparedName).replaceAll("_");

        // The suffix is appended without a leading dot, e.g. "txt" gives "my_load_2.txt".
        return String.format("%s.%s", preparedName, suffix);
    }
}
