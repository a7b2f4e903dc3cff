/*
 * Presents a summary of one shot list as a scrolling list of label and value rows. The presenter
 * asks the model for a stats object once, at construction, and gives the view an adapter that
 * wraps it. The adapter fixes which rows exist in its constructor. For each position it formats
 * one value and calls back into the same view to build that row. Custom attributes are encoded as
 * row ids starting at a fixed offset, so they share one list with the fixed rows.
 */
package com.lansanex.prochrono.app.presenters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lansanex.prochrono.app.formatters.AverageFormatter;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.formatters.GrainsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.formatters.StandardDeviationFormatter;
import com.lansanex.prochrono.app.formatters.VelocityFormatter;
import com.lansanex.prochrono.app.models.StatsModel;
import com.lansanex.prochrono.app.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsPresenter {

    /**
     * Callbacks the hosting screen supplies. getNotesView is used only for the notes row;
     * getRowView is used for every other row, including custom attributes.
     */
    public interface StatsView {
        void setListAdapter(StatsAdapter adapter);
        View getRowView(String label, String value);
        View getNotesView(String label, String value);
    }

    public static class StatsAdapter extends BaseAdapter {
        /**
         * These are row ids stored in rows and used as keys of rowTitles, not list positions. Ids
         * 0 to 9 happen to match positions 0 to 9 because they are added first and in this order.
         */
        static final int ROW_NUMBER             = 0;
        static final int ROW_AVERAGE            = 1;
        static final int ROW_SPREAD             = 2;
        static final int ROW_DEV                = 3;
        static final int ROW_TEMP               = 4;
        static final int ROW_PRESSURE           = 5;
        static final int ROW_WEIGHT             = 6;
        static final int ROW_POWERFACTORAVERAGE = 7;
        static final int ROW_POWERFACTORLOW     = 8;
        static final int ROW_POWERFACTORHIGH    = 9;
        static final int ROW_NOTES              = 10;

        /**
         * The attribute at index k of the stats list gets row id k + 100, so the third attribute
         * (index 2) is id 102. Any id below 100 is treated as a fixed row, so fixed ids must stay
         * under this offset.
         */
        static final int CUSTOM_ATTRIBUTES_ROW_OFFSET = 100;


        /**
         * A single static table shared by every adapter. Custom rows take their label from the
         * attribute pair instead of from this map.
         */
        private static Map<Integer, String> rowTitles = new HashMap<Integer, String>();
        static {
            rowTitles.put(ROW_NUMBER, "Number of Shots");
            rowTitles.put(ROW_AVERAGE, "Average of All Shots");
            rowTitles.put(ROW_SPREAD, "Extreme Spread");
            rowTitles.put(ROW_DEV, "Standard Deviation");
            rowTitles.put(ROW_TEMP, "Temperature");
            rowTitles.put(ROW_PRESSURE, "Barometric Pressure");
            rowTitles.put(ROW_WEIGHT, "Bullet Weight");
            rowTitles.put(ROW_POWERFACTORAVERAGE, "Power Factor Average");
            rowTitles.put(ROW_POWERFACTORLOW, "Power Factor Low");
            rowTitles.put(ROW_POWERFACTORHIGH, "Power Factor High");
            rowTitles.put(ROW_NOTES, "Notes");
        }

        private StatsModel.ShotListStats stats;

        /**
         * The ordered row ids that are shown, indexed by adapter position. The list is built once
         * in the constructor, so later changes to the notes or attributes in stats neither add nor
         * remove rows.
         */
        private List<Integer> rows;

        private AverageFormatter averageFormatter;
        private StandardDeviationFormatter standardDeviationFormatter;
        private PowerFactorFormatter powerFactorFormatter;
        private BulletWeightFormatter bulletWeightFormatter;
        private VelocityFormatter velocityFormatter;
        private GrainsFormatter grainsFormatter;

        private StatsView statsView;

        public StatsAdapter(StatsModel.ShotListStats stats, StatsView statsView) {
            this.stats = stats;
            this.statsView = statsView;

            averageFormatter = new AverageFormatter();
            standardDeviationFormatter = new StandardDeviationFormatter();
            powerFactorFormatter = new PowerFactorFormatter();
            bulletWeightFormatter = new BulletWeightFormatter();
            velocityFormatter = new VelocityFormatter();
            grainsFormatter = new GrainsFormatter();

            // The ten fixed rows are always present, in this order, whatever the stats contain.
            rows = new ArrayList<Integer>(Arrays.asList(ROW_NUMBER, ROW_AVERAGE, ROW_SPREAD, ROW_DEV, ROW_TEMP, ROW_PRESSURE, ROW_WEIGHT, ROW_POWERFACTORAVERAGE, ROW_POWERFACTORLOW, ROW_POWERFACTORHIGH));
            // The notes row is added only for non-null, non-empty notes, so getNotesView is never
            // handed a blank value.
            if (stats.getNotes() != null && !stats.getNotes().equals("")) {
                rows.add(ROW_NOTES);
            }

            // Attribute rows come after the optional notes row. For example, with notes and two
            // attributes, rows is 0 through 10 followed by 100 and 101, and getCount returns 13.
            if (stats.hasCustomAttributes()) {
                for (int i=0; i<stats.getCustomAttributes().size(); i++) {
                    rows.add(i+CUSTOM_ATTRIBUTES_ROW_OFFSET);
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the row's label rather than its value: the fixed title for ids below the
            // offset, otherwise the first element of the attribute pair.
            int row = rows.get(i);
            if (row < CUSTOM_ATTRIBUTES_ROW_OFFSET) {
                return rowTitles.get(row);
            } else {
                return stats.getCustomAttributes().get(row - CUSTOM_ATTRIBUTES_ROW_OFFSET).first;
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // convertView is ignored, so each call builds a new row view through StatsView. view
            // stays null only for an unknown id below the offset, and the constructor never adds
            // one, since ids 0 to 10 each have a case.
            View view = null;

            int row = rows.get(i);

            switch (row) {
                case ROW_NUMBER: {
                    String value = String.format("%d", stats.getNumberOfShots());
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_AVERAGE: {
                    // The average is formatted as a number first, and that string is then passed
                    // with the measurement to the velocity formatter; the standard deviation row
                    // follows the same two-step order.
                    String value = averageFormatter.format(stats.getAverageOfShots());
                    value = velocityFormatter.format(stats.getMeasurement(), value);
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_SPREAD: {
                    // Extreme spread goes to the velocity formatter directly, with no separate
                    // numeric formatter before it.
                    String value = velocityFormatter.format(stats.getMeasurement(), stats.getExtremeSpread());
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_DEV: {
                    String value = standardDeviationFormatter.format(stats.getStandardDeviation());
                    value = velocityFormatter.format(stats.getMeasurement(), value);
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_TEMP: {
                    // Temperature and pressure are free text shown as they are, with "N/A"
                    // substituted for null or empty values.
                    String value = (stats.getTemperature() != null && !stats.getTemperature().equals("")) ? stats.getTemperature() : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_PRESSURE: {
                    String value = (stats.getBarometricPressure() != null && !stats.getBarometricPressure().equals("")) ? stats.getBarometricPressure() : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_WEIGHT: {
                    // A bullet weight of zero or less counts as unset and shows "N/A". Otherwise
                    // it is formatted as a number, then passed with the measurement to the grains
                    // formatter.
                    String value = (stats.getBulletWeight() > 0) ? grainsFormatter.format(stats.getMeasurement(), bulletWeightFormatter.format(stats.getBulletWeight())) : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_POWERFACTORAVERAGE: {
                    // All three power factor rows are gated by the same hasPowerFactorSummary
                    // check and fall back to "N/A" together.
                    String value = stats.hasPowerFactorSummary() ? powerFactorFormatter.format(stats.getMeasurement(), stats.getPowerFactorAverage()) : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_POWERFACTORLOW: {
                    String value = stats.hasPowerFactorSummary() ? powerFactorFormatter.format(stats.getMeasurement(), stats.getPowerFactorLow()) : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_POWERFACTORHIGH: {
                    String value = stats.hasPowerFactorSummary() ? powerFactorFormatter.format(stats.getMeasurement(), stats.getPowerFactorHigh()) : "N/A";
                    view = statsView.getRowView(rowTitles.get(row), value);
                    break;
                }
                case ROW_NOTES: {
                    String value = stats.getNotes();
                    view = statsView.getNotesView(rowTitles.get(row), value);
                    break;
                }
                default: {
                    // This is the same id as row. Only ids at or above the offset are mapped back
                    // to an attribute index.
                    int customRow = rows.get(i);

                    if (customRow >= CUSTOM_ATTRIBUTES_ROW_OFFSET) {
                        Pair<String, String> customAttribute = stats.getCustomAttributes().get(customRow - CUSTOM_ATTRIBUTES_ROW_OFFSET);
                        view = statsView.getRowView(customAttribute.first, customAttribute.second);
                    }

                    break;
                }
            }

            return view;
        }
    }

    private StatsView statsView;
    private StatsModel statsModel;

    public StatsPresenter(StatsView statsView, StatsModel statsModel) {
        this.statsView = statsView;
        this.statsModel = statsModel;

        // Stats are generated exactly once, here. The adapter keeps that result, and nothing in
        // this class regenerates it.
        statsView.setListAdapter(new StatsAdapter(statsModel.generateStats(), statsView));
    }

    public String getTitle() {
        // The shot list title with " Stats" appended, so a title of "Match 1" becomes "Match 1
        // Stats".
        return statsModel.getShotListTitle() + " Stats";
    }
}
