/*
 * Builds a statistics snapshot for one shot list. generateStats loads the list's shots from the
 * data source and runs ShotListSummary over them. It then copies the list's own metadata and its
 * custom attributes into a ShotListStats holder. Power factor is computed only when a positive
 * bullet weight is set; otherwise those fields stay at -1, and hasPowerFactorSummary reports
 * false. getShotListTitle is separate and falls back to a fixed title when no list was supplied.
 */
package com.lansanex.prochrono.app.models;

import com.lansanex.prochrono.app.calculations.PowerFactorSummary;
import com.lansanex.prochrono.app.calculations.ShotListSummary;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class StatsModel {
    /**
     * Supplied by the constructor; generateStats dereferences it without a null check, so a null
     * list only works with getShotListTitle.
     */
    private ShotList shotList = null;
    /**
     * Source of the shot rows, queried afresh on every generateStats call.
     */
    private ShotListDataSource shotListDataSource = null;

    public StatsModel(ShotListDataSource shotListDataSource,
                      final ShotList shotList) {
        this.shotList = shotList;
        this.shotListDataSource = shotListDataSource;
    }

    /**
     * Each call re-reads the shots, so the result reflects whatever is stored at call time. The
     * count, average, spread and deviation come straight from ShotListSummary. The other scalar
     * fields are copied from the shot list unchanged.
     */
    public ShotListStats generateStats() {
        Shot[] shots = shotListDataSource.getAllShotsInShotList(shotList);
        ShotListSummary shotListSummary = ShotListSummary.calculate(shots);
        ShotListStats stats = new ShotListStats();

        stats.setNumberOfShots(shotListSummary.getNumberOfShots());
        stats.setAverageOfShots(shotListSummary.getAverage());
        stats.setExtremeSpread(shotListSummary.getSpread());
        stats.setStandardDeviation(shotListSummary.getStandardDeviation());
        stats.setTemperature(shotList.getTemperature());
        stats.setBarometricPressure(shotList.getBarometricPressure());
        stats.setBulletWeight(shotList.getBulletWeight());
        stats.setNotes(shotList.getNotes());
        stats.setMeasurement(shotList.getMeasurement());

        // A weight of 0, which is what an unparsable weight entry becomes, skips this block. The
        // power-factor fields then keep their -1 defaults.
        if (shotList.getBulletWeight() > 0) {
            // The measurement is passed along because power factor depends on the velocity units
            // used for the shots.
            PowerFactorSummary powerFactorSummary = PowerFactorSummary.calculate(shotList.getBulletWeight(), shots, shotList.getMeasurement());
            stats.setPowerFactorAverage(powerFactorSummary.getAverage());
            stats.setPowerFactorHigh(powerFactorSummary.getSpreadMax());
            stats.setPowerFactorLow(powerFactorSummary.getSpreadMin());
        }

        // Builds a fresh list of new Pair objects, so adding to or removing from the stats list
        // does not touch the shot list's own attribute list.
        ArrayList<Pair<String, String>> customAttributes = new ArrayList<>();
        for (Pair<String, String> attribute : shotList.getAttributes()) {
            customAttributes.add(new Pair<>(attribute.first, attribute.second));
        }
        stats.setCustomAttributes(customAttributes);

        return stats;
    }

    public String getShotListTitle() {
        // Returns "Untitled" when the model was built without a shot list.
        return (shotList != null) ? shotList.getName() : "Untitled";
    }

    /**
     * Plain holder for the values produced by generateStats; it does no calculation of its own.
     */
    public static class ShotListStats {
        private int extremeSpread;
        private float averageOfShots;
        private int numberOfShots;
        private float standardDeviation;
        private String notes;
        private String temperature;
        private String barometricPressure;
        private float bulletWeight;
        private ShotList.Measurement measurement;
        /**
         * Starts as an empty list so hasCustomAttributes can run before any setter call.
         */
        private List<Pair<String, String>> customAttributes = new ArrayList<>();
        /**
         * -1 marks "not computed". hasPowerFactorSummary tests the average against 0, so the high
         * and low values are only meaningful when it returns true.
         */
        private double powerFactorAverage = -1.0f;
        private double powerFactorLow = -1.0f;
        private double powerFactorHigh = -1.0f;

        public ShotList.Measurement getMeasurement() {
            return measurement;
        }

        public void setMeasurement(ShotList.Measurement measurement) {
            this.measurement = measurement;
        }

        /**
         * True only once a positive average has been stored. A computed average of exactly 0 would
         * also read as false.
         */
        public boolean hasPowerFactorSummary() {
            return this.powerFactorAverage > 0;
        }

        public double getPowerFactorAverage() {
            return powerFactorAverage;
        }

        public void setPowerFactorAverage(double powerFactorAverage) {
            this.powerFactorAverage = powerFactorAverage;
        }

        public double getPowerFactorLow() {
            return powerFactorLow;
        }

        public void setPowerFactorLow(double powerFactorLow) {
            this.powerFactorLow = powerFactorLow;
        }

        public double getPowerFactorHigh() {
            return powerFactorHigh;
        }

        public void setPowerFactorHigh(double powerFactorHigh) {
            this.powerFactorHigh = powerFactorHigh;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int getNumberOfShots() {
            return numberOfShots;
        }

        public void setNumberOfShots(int numberOfShots) {
            this.numberOfShots = numberOfShots;
        }

        public float getAverageOfShots() {
            return averageOfShots;
        }

        public void setAverageOfShots(float averageOfShots) {
            this.averageOfShots = averageOfShots;
        }

        public int getExtremeSpread() {
            return extremeSpread;
        }

        public void setExtremeSpread(int extremeSpread) {
            this.extremeSpread = extremeSpread;
        }

        public float getStandardDeviation() {
            return standardDeviation;
        }

        public void setStandardDeviation(float standardDeviation) {
            this.standardDeviation = standardDeviation;
        }

        public String getTemperature() {
            return temperature;
        }

        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }

        public String getBarometricPressure() {
            return barometricPressure;
        }

        public void setBarometricPressure(String barometricPressure) {
            this.barometricPressure = barometricPressure;
        }

        public float getBulletWeight() {
            return bulletWeight;
        }

        public void setBulletWeight(float bulletWeight) {
            this.bulletWeight = bulletWeight;
        }

        /**
         * False for the initial empty list and for an empty list set by generateStats.
         */
        public boolean hasCustomAttributes() {
            return customAttributes.size() > 0;
        }

        public List<Pair<String, String>> getCustomAttributes() {
            return customAttributes;
        }

        public void setCustomAttributes(List<Pair<String, String>> customAttributes) {
            this.customAttributes = customAttributes;
        }
    }
}
