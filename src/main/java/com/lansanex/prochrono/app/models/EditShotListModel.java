/*
 * Keeps a working copy of a shot list for the edit screen and tracks whether it has unsaved
 * changes. setModelShotList or makeDefaultShotList sets the copy, and the update and attribute
 * methods change it and set isDirty. save checks the name, then creates or updates the list
 * through the shared data source and navigates the home activity. The image helpers scale a bitmap
 * and JPEG-encode it for updateImage, and getWeather passes a current-location weather lookup
 * through to the caller.
 */
package com.lansanex.prochrono.app.models;

import android.graphics.Bitmap;

import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.utils.Pair;
import com.lansanex.prochrono.app.weather.Weather;
import com.lansanex.prochrono.app.weather.WeatherAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditShotListModel {

    private HomeActivity homeActivity;
    /**
     * Starts as a blank list so methods can be called before either setter; save treats a shot
     * list id of 0 as a list not yet stored.
     */
    ShotList modelShotList = new ShotList();
    private boolean returnToShotList;
    public boolean isDirty;

    public EditShotListModel(HomeActivity homeActivity, boolean returnToShotList) {
        this.homeActivity = homeActivity;
        this.returnToShotList = returnToShotList;
    }

    public void setModelShotList(ShotList sl) {
        // The edit happens on a duplicate, so changes stay off the caller's object until save.
        // Temperature, pressure and id are then set from the source, and keeping the id makes save
        // update the stored list instead of creating a new one.
        modelShotList = sl.duplicate();
        modelShotList.setTemperature(sl.getTemperature());
        modelShotList.setBarometricPressure(sl.getBarometricPressure());
        modelShotList.setShotListId(sl.getShotListId());
        isDirty = false;
    }

    // Create a new shot list
    public ShotList makeDefaultShotList() {
        modelShotList = new ShotList();
        modelShotList.setMeasurement(ShotList.Measurement.IMPERIAL);
        // Text fields are set to empty strings so that later equals checks on them do not meet
        // null.
        modelShotList.setName("Untitled");
        modelShotList.setBarometricPressure("");
        modelShotList.setTemperature("");
        modelShotList.setNotes("");
        return modelShotList;
    }

    public interface WeatherLoadedCallback {
        void onWeatherLoaded(Weather weather);
    }

    public void getWeather(final WeatherLoadedCallback callback) {
        SharedApplication.getApplication().getWeather().weatherForCurrentLocation(new WeatherAPI.WeatherCallback() {
            @Override
            public void weatherLoaded(Weather weather) {
                callback.onWeatherLoaded(weather);
            }
        });
    }

    public void updateShotListName(String name) {
        modelShotList.setName(name);
        isDirty = true;
    }

    public void updateShotListNotes(String notes) {
        modelShotList.setNotes(notes);
        isDirty = true;
    }

    public void updateImage(byte[] data) {
        modelShotList.setImage(data);
        isDirty = true;
    }
    
    public byte[] getImageData() {
        return modelShotList.getImage();
    }

    public Bitmap resizeImage(Bitmap b, int width, int height) {
        // The last argument turns on filtering, which smooths the scaled result.
        return Bitmap.createScaledBitmap(b, width, height, true);
    }

    public byte[] encodeBitmap(Bitmap b) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 on the 0 to 100 JPEG scale trades file size against detail.
        b.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    public void updateShotListTemperature(String temp) {
        modelShotList.setTemperature(temp);
        isDirty = true;
    }

    public void updateShotListBarometricPressure(String pres) {
        modelShotList.setBarometricPressure(pres);
        isDirty = true;
    }

    public void updateShotListMeasurement(boolean imperial) {
        ShotList.Measurement measurement = ShotList.Measurement.METRIC;
        if (imperial) {
            measurement = ShotList.Measurement.IMPERIAL;
        }
        modelShotList.setMeasurement(measurement);
        isDirty = true;
    }

    public void updateShotListBulletWeight(float weight) {
        modelShotList.setBulletWeight(weight);
        isDirty = true;
    }

    public void reset() throws ModelException {
        // Note: Changes wont have affected the original version of the model.
        SharedApplication.getApplication().getDataSource().getShotWithId(modelShotList.getShotListId());
    }

    public void save() throws ModelException {
        if (modelShotList == null || modelShotList.getName().equals("")) {
            throw new BlankNameException();
        }

        // A new list gets both dates set to now, is created, and always opens its shot list; an
        // existing one is updated and returns to the shot list only when the constructor asked for
        // it.
        if (modelShotList.getShotListId() == 0) {
            modelShotList.setCreatedDate(new Date());
            modelShotList.setLastUpdatedDate(new Date());
            SharedApplication.getApplication().getDataSource().createShotList(modelShotList);
            homeActivity.navigateToShotList(modelShotList);
        } else {
            SharedApplication.getApplication().getDataSource().updateShotList(modelShotList);
            if (returnToShotList) {
                homeActivity.navigateToShotList(modelShotList);
            } else {
                homeActivity.navigateToFragment(null);
            }
        }
    }

    public int getAttributeCount() {
        List<Pair<String, String>> attributes = modelShotList.getAttributes();

        return ((attributes != null) ? attributes.size() : 0);
    }

    /**
     * The list is created lazily and attached to the shot list, so later index calls see it; each
     * call appends a blank key and value pair.
     */
    public void addAttribute() {
        List<Pair<String, String>> attributes = modelShotList.getAttributes();

        if (attributes == null) {
            attributes = new ArrayList<>();
            modelShotList.setAttributes(attributes);
        }

        attributes.add(new Pair<String, String>("", ""));
        isDirty = true;
    }

    public Pair<String, String> getAttributeAtIndex(int index) {
        List<Pair<String, String>> attributes = modelShotList.getAttributes();

        // With no list yet, any index returns a fresh blank pair that is not stored in the model.
        if (attributes == null) {
            return new Pair<>("", "");
        }

        return attributes.get(index);
    }

    public ArrayList<Pair<String, String>> getAttributes() {
        // The cast returns the live list, so callers that change it do not set isDirty.
        return (ArrayList<Pair<String, String>>) modelShotList.getAttributes();
    }

    /**
     * Requires an existing attribute list and an index in range.
     */
    public void removeAttributeAtIndex(int index) {
        List<Pair<String, String>> attributes = modelShotList.getAttributes();

        attributes.remove(index);
        isDirty = true;
    }

    public void updateAttributeAtIndex(int index, String key, String value) {
        List<Pair<String, String>> attributes = modelShotList.getAttributes();

        // The entry is replaced with a new pair rather than changed in place.
        attributes.set(index, new Pair<>(key, value));
        isDirty = true;
    }

    public class ModelException extends Exception { }
    /**
     * Thrown by save when the name is empty.
     */
    public class BlankNameException extends ModelException {
        public BlankNameException() {
            super();
        }
    }
}
