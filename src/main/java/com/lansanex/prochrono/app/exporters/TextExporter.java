/*
 * Builds an ordered set of label and value lines for one shot list and writes them to a stream as
 * "Label: value" text lines. export loads the list's shots from the application's data source and
 * summarizes them with ShotListSummary. When a bullet weight is set it also computes a
 * PowerFactorSummary. Each value is turned into text by the formatter classes. Optional fields
 * such as notes, weather text, weight and user attributes are added only when present, and user
 * attributes always come last.
 */
package com.lansanex.prochrono.app.exporters;

import android.util.Log;

import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.calculations.PowerFactorSummary;
import com.lansanex.prochrono.app.calculations.ShotListSummary;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.AverageFormatter;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.formatters.GrainsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.formatters.PrintableTextFormatter;
import com.lansanex.prochrono.app.formatters.StandardDeviationFormatter;
import com.lansanex.prochrono.app.formatters.VelocityFormatter;
import com.lansanex.prochrono.app.utils.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Export shot list data to a simple text string.
 */
public class TextExporter {
    public TextExporter() {

    }

    /**
     * Write the ShotList to the output stream with default format
     *
     * @param shotList shot list to write
     * @param outputStream stream to write to
     */
    public void export(ShotList shotList, OutputStream outputStream) {
        // LinkedHashMap keeps insertion order, which is the order the lines are written; an
        // attribute whose key matches an earlier label replaces that value but keeps the earlier
        // position.
        Map<String, String> fields = new LinkedHashMap<>();
        AverageFormatter averageFormatter = new AverageFormatter();
        StandardDeviationFormatter standardDeviationFormatter = new StandardDeviationFormatter();
        PowerFactorFormatter powerFactorFormatter = new PowerFactorFormatter();
        BulletWeightFormatter bulletWeightFormatter = new BulletWeightFormatter();
        PrintableTextFormatter printableTextFormatter = new PrintableTextFormatter();
        VelocityFormatter velocityFormatter = new VelocityFormatter();
        GrainsFormatter grainsFormatter = new GrainsFormatter();

        // Velocity display preference
        ShotList.Measurement velocityMeasurement = shotList.getMeasurement();
        velocityMeasurement = ShotList.Measurement.METRIC;

        // Shots are read from the shared data source for this list, so the summary reflects the
        // stored shots.
        Shot[] shots = SharedApplication.getApplication().getDataSource().getAllShotsInShotList(shotList);

        ShotListSummary summary = ShotListSummary.calculate(shots);

        fields.put("Name", shotList.getName());

        // Empty notes produce no Notes line.
        if (!shotList.getNotes().equals("")) {
            fields.put("Notes", shotList.getNotes());
        }

        fields.put("Shots", String.format("%d", summary.getNumberOfShots()));
        // AverageFormatter truncates, so an average of 2875.9 prints as 2875; the SD line below
        // rounds instead, so 12.5 becomes 13.
        fields.put("Average", velocityFormatter.format(shotList.getMeasurement(), averageFormatter.format(summary.getAverage())));
        fields.put("SD", velocityFormatter.format(shotList.getMeasurement(), standardDeviationFormatter.format(summary.getStandardDeviation())));
        fields.put("Min", velocityFormatter.format(shotList.getMeasurement(), summary.getSpreadMin()));
        fields.put("Max", velocityFormatter.format(shotList.getMeasurement(), summary.getSpreadMax()));
        fields.put("Spread", velocityFormatter.format(shotList.getMeasurement(), summary.getSpread()));

        // A bullet weight of zero or less skips the power factor lines, because the power factor
        // summary is computed from that weight.
        if (shotList.getBulletWeight() > 0) {
            PowerFactorSummary pfSummary = PowerFactorSummary.calculate(shotList.getBulletWeight(), shots, shotList.getMeasurement());

            fields.put("Power Factor Average", powerFactorFormatter.format(shotList.getMeasurement(), pfSummary.getAverage()));
            fields.put("Power Factor Low", powerFactorFormatter.format(shotList.getMeasurement(), pfSummary.getSpreadMin()));
            fields.put("Power Factor High", powerFactorFormatter.format(shotList.getMeasurement(), pfSummary.getSpreadMax()));
        }

        // A null weather string and an empty one both skip the line.
        if ((shotList.getBarometricPressure() != null) && (!shotList.getBarometricPressure().equals(""))) {
            fields.put("Barometric Pressure", printableTextFormatter.format(shotList.getBarometricPressure()));
        }

        if ((shotList.getTemperature() != null) && (!shotList.getTemperature().equals(""))) {
            fields.put("Temperature", printableTextFormatter.format(shotList.getTemperature()));
        }

        if (shotList.getBulletWeight() > 0) {
            // BulletWeightFormatter gives one decimal place, so 147 becomes "147.0" before it is
            // passed to the grains formatter with the measurement.
            fields.put("Weight", grainsFormatter.format(shotList.getMeasurement(), bulletWeightFormatter.format(shotList.getBulletWeight())));
        }

        // Attributes
        List<Pair<String, String>> attributes = shotList.getAttributes();
        // Attributes are written after all computed fields, in list order.
        if (attributes != null && attributes.size() > 0) {
            for (Pair<String, String> a : attributes) {
                fields.put(a.first, a.second);
            }
        }

        // Write everything out
        for (String key : fields.keySet()) {
            try {
                // Each line ends with CR LF and is encoded with the platform default charset; a
                // failed write is logged and the loop moves on to the next line, so the output can
                // be partial.
                outputStream.write(String.format("%s: %s\r\n", key, fields.get(key)).getBytes());
            } catch (IOException e) {
                Log.w("CHRONO", e);
            }
        }
    }
}
