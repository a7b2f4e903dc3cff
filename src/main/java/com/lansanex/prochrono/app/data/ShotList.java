package com.lansanex.prochrono.app.data;

import com.lansanex.prochrono.app.utils.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A named list of shots with its bullet weight, measurement, weather, notes, custom attributes
 * and image. The shots themselves live in the data source. Serializable so a ShotList can be
 * passed as an intent or fragment extra and in the data source broadcasts.
 */
public class ShotList implements Serializable {

    /**
     * Stored by name, so renaming a constant breaks rows already saved.
     */
    public enum Measurement {
        IMPERIAL,
        METRIC
    }

    public long getShotListId() {
        return shotListId;
    }

    public void setShotListId(long shotListId) {
        this.shotListId = shotListId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public float getBulletWeight() {
        return bulletWeight;
    }

    public void setBulletWeight(float bulletWeight) {
        this.bulletWeight = bulletWeight;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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

    public List<Pair<String, String>> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Pair<String, String>> attributes) {
        this.attributes = attributes;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    /** 0 until the list is stored. */
    long shotListId;
    String name;
    Date createdDate;
    Date lastUpdatedDate;
    float bulletWeight;
    Measurement measurement;
    /** Never null: TextExporter reads it without a check. */
    String notes = "";
    String temperature;
    String barometricPressure;
    List<Pair<String, String>> attributes = new ArrayList<>();
    byte[] image;

    /**
     * Copies name, bullet weight, measurement, notes, attributes (into a new list), image and
     * dates. shotListId stays 0, so saving the copy creates a new list, and the shots are not
     * copied. Temperature and pressure are left for the caller.
     */
    public ShotList duplicate() {
        ShotList shotList = new ShotList();
        shotList.name = name;
        shotList.bulletWeight = bulletWeight;
        shotList.measurement = measurement;
        shotList.notes = notes;
        shotList.attributes = new ArrayList<>(attributes);
        shotList.image = image;
        shotList.createdDate = createdDate;
        shotList.lastUpdatedDate = lastUpdatedDate;

        return shotList;
    }
}
