/*
 * Drives the shot-list edit screen. It fills the view from an existing list or from a model-made
 * default, then forwards each field edit to EditShotListModel and reports a blank-name save error
 * back to the view. Weather is fetched at construction for new lists, and again after a confirmed
 * refresh. Images come from the gallery or the camera: onSelectImage launches the picker, the host
 * activity must forward results to onActivityResult, and that method decodes the image, scales it
 * down, encodes it through the model and updates both model and view. photoFilePath is the state
 * carried from the camera launch to its result.
 */
package com.lansanex.prochrono.app.presenters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.ViewImageActivity;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.models.EditShotListModel;
import com.lansanex.prochrono.app.utils.Pair;
import com.lansanex.prochrono.app.weather.Weather;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditShotListPresenter {
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so the
     * two values must stay distinct.
     */
    private static final int PICK_IMAGE = 100;
    private static final int REQUEST_IMAGE_CAPTURE = 101;
    EditShotListView view = null;

    private EditShotListModel model = null;
    /**
     * Set when the camera target file is created and read back when the capture result arrives.
     */
    private String photoFilePath;

    /**
     * True only for a new list, so the first focus on the name field blanks the default name.
     */
    private boolean clearNameOnFocus = false;

    private Activity activity;

    public EditShotListPresenter(
            Activity activity,
            ShotList shotList,
            EditShotListModel model,
            EditShotListView view) {

        this.model = model;
        this.view = view;
        this.activity = activity;

        // An existing list is handed to the model before the view is filled. The default list is
        // only shown, not stored through setModelShotList.
        if (shotList != null) {
            this.model.setModelShotList(shotList);
            prepopulate(shotList);

        } else {
            this.clearNameOnFocus = true;
            this.prepopulate(model.makeDefaultShotList());
        }

        // Only fetch weather data if we're showing a new shot list
        if (shotList == null || shotList.getShotListId() == 0) {
            // Temperature and pressure are truncated to whole numbers by intValue. The false flag
            // tells the view this is the initial load, not a refresh.
            this.model.getWeather(new EditShotListModel.WeatherLoadedCallback() {
                @Override
                public void onWeatherLoaded(Weather weather) {
                    view.updateWeatherInfo(
                            weather.getTemperature().intValue(),
                            weather.getPressure().intValue(),
                            false
                    );
                }
            });
        }
    }

    public boolean isDirty() {
        return model.isDirty;
    }

    /**
     * Only BlankNameException leads to a view update; any other ModelException ends here with no
     * visible change.
     */
    public void saveClicked() {
        try {
            this.model.save();
        } catch (EditShotListModel.ModelException e) {
            if (e instanceof EditShotListModel.BlankNameException) {
                this.view.showBlankNameError();
            }
        }
    }

    /**
     * Any edit to the name turns off focus clearing, so later focus events keep the user's text.
     */
    public void shotListNameUpdated(String name) {
        clearNameOnFocus = false;
        this.model.updateShotListName(name);
    }

    public void notesUpdated(String notes) {
        this.model.updateShotListNotes(notes);
    }

    public void temperatureUpdated(String temperature) {
        this.model.updateShotListTemperature(temperature);
    }

    public void barometricPressureUpdated(String barometricPressure) {
        this.model.updateShotListBarometricPressure(barometricPressure);
    }

    /**
     * The model is updated before the view, so a null array both removes the stored image and
     * disables the image buttons.
     */
    private void imageUpdated(byte[] imageArray) {
        this.model.updateImage(imageArray);
        updateImageUI(imageArray);
    }

    /**
     * Touches only the view; prepopulate uses this so that filling the form does not write an
     * image into the model.
     */
    private void updateImageUI(byte[] imageArray) {
        view.updateImage(imageArray);
        if (imageArray == null) {
            view.setClearImageEnabled(false);
            view.setViewImageEnabled(false);
        } else {
            view.setClearImageEnabled(true);
            view.setViewImageEnabled(true);
        }
    }

    /**
     * Rounds to one decimal place: "12.34" becomes 123.4, which rounds to 123, giving 12.3. Empty
     * or unparsable text stores 0, which StatsModel treats as no bullet weight.
     */
    public void bulletWeightUpdated(String bulletWeight) {
        try {
            float updatedWeight = Float.parseFloat(bulletWeight);
            this.model.updateShotListBulletWeight(Math.round(updatedWeight * 10.0f) / 10.0f);
        } catch (NumberFormatException e) {
            this.model.updateShotListBulletWeight(0);
        }
    }

    /**
     * true selects imperial units in the model, and the meters warning is hidden to match.
     */
    public void feetUpdated() {
        this.model.updateShotListMeasurement(true);
        view.showMetersWarning(false);
    }

    public void onPause() {
        view.hideKeyboard();
    }

    /**
     * false selects metric units, and the view shows the meters warning.
     */
    public void metersUpdated() {
        this.model.updateShotListMeasurement(false);
        view.showMetersWarning(true);
    }

    private void prepopulate(ShotList shotList) {
        this.view.updateShotListName(shotList.getName());
        this.view.updateNotes(shotList.getNotes());
        this.view.updateBarometricPressure(shotList.getBarometricPressure());
        // The view's feet toggle is on exactly when the list is IMPERIAL; the warning below is
        // shown exactly when it is METRIC.
        this.view.updateMeasurement(shotList.getMeasurement() == ShotList.Measurement.IMPERIAL);
        view.showMetersWarning(shotList.getMeasurement() == ShotList.Measurement.METRIC);
        this.view.updateBulletWeight(shotList.getBulletWeight());
        this.view.updateTemperature(shotList.getTemperature());
        updateImageUI(shotList.getImage());
    }

    public void onShotListFocus() {
        // Clears only the view's text; the model keeps its name until shotListNameUpdated is
        // called.
        if (clearNameOnFocus) {
            view.updateShotListName("");
            clearNameOnFocus = true;
        }
    }

    public Pair<String, String> getAttributeAtIndex(int i) {
        return model.getAttributeAtIndex(i);
    }

    public ArrayList<Pair<String, String>> getAttributes() {
        return model.getAttributes();
    }

    /**
     * The model gains the entry before the view is told, so the view can read the new pair through
     * getAttributes.
     */
    public void addAttribute() {
        model.addAttribute();
        this.view.addAttributeAtIndex();
    }

    /**
     * Removes from the model and then from the view at the same index, keeping both lists aligned.
     */
    public void removeAttributeAtIndex(int i) {
        this.model.removeAttributeAtIndex(i);
        this.view.deleteAttributeAtIndex(i);
    }

    /**
     * Keeps the current value by reading the pair first, since the model replaces name and value
     * together. The index must exist in the model's list.
     */
    public void updateAttributeNameAtIndex(int i, String name) {
        String value = model.getAttributeAtIndex(i).second;
        this.model.updateAttributeAtIndex(i, name, value);
    }

    public void updateAttributeValueAtIndex(int i, String value) {
        String name = model.getAttributeAtIndex(i).first;
        this.model.updateAttributeAtIndex(i, name, value);
    }

    public void onSelectImage() {
        String options[] = {"Library"};
        // The camera option is offered only when the device reports a camera. Index 0 is therefore
        // always Library and index 1 is Camera.
        if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            options = new String[]{"Library", "Camera"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Select Image").setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                } else if (which == 1) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If the file cannot be created, photoFile stays null and the camera is not
                    // launched.
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        photoFilePath = photoFile.getAbsolutePath();
                    } catch (IOException ex) { }

                    if (photoFile != null) {
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile cannot build the content URI.
                        Uri photoURI = FileProvider.getUriForFile(activity,
                                "com.lansanex.prochrono.app.fileprovider",
                                photoFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Grants read and write on the URI to every activity that can handle the
                        // capture intent, so whichever camera app runs can write the photo.
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        // only call startActivityForResult if there is an activity to resolve it
                        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }
            }
        }).setNegativeButton(R.string.cancel_button, null).create().show();
    }

    /**
     * Passing null removes the image from the model and disables the view and clear buttons.
     */
    public void onClearImage() {
        imageUpdated(null);
    }

    public void onViewImage() {
        Intent activityIntent = new Intent(activity, ViewImageActivity.class);
        Bundle bundle = new Bundle();

        // ViewImageActivity receives the model's current image bytes under the "image" key.
        bundle.putByteArray("image", this.model.getImageData());
        activityIntent.putExtras(bundle);

        activity.startActivity(activityIntent);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and collects everything in memory. The
     * caller closes the stream.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * The timestamped prefix keeps names readable, and createTempFile adds a unique part. The file
     * lives in the app's external pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Scales so the longer side is at most 1024 while keeping the aspect ratio. For example,
     * 4000x3000 gives a height of 3000 * (1024 / 4000) = 768, so 1024x768. A square image takes
     * the height branch, and images within 1024 pass through unchanged.
     */
    private Bitmap prepareImage(Bitmap image) {
        if (image.getWidth() > image.getHeight()) {
            if (image.getWidth() > 1024) {
                int newHeight = (int) (image.getHeight() * (1024f / image.getWidth()));
                image = this.model.resizeImage(image, 1024, newHeight);
            }
        } else {
            if (image.getHeight() > 1024) {
                int newWidth = (int) (image.getWidth() * (1024f / image.getHeight()));
                image = this.model.resizeImage(image, newWidth, 1024);
            }
        }

        return image;
    }

    /**
     * Results that are not RESULT_OK, such as a cancelled picker, are ignored. Any failure while
     * reading, decoding or encoding is logged under "CHRONO" and leaves the current image as it
     * was.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    final InputStream stream = activity.getContentResolver().openInputStream(imageUri);
                    if (stream != null) {
                        byte[] imageData = getBytes(stream);
                        stream.close();
                        Bitmap newBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        newBitmap = prepareImage(newBitmap);
                        imageUpdated(this.model.encodeBitmap(newBitmap));
                    }
                } catch (Exception e) {
                    Log.e("CHRONO", e.getLocalizedMessage());
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // Reads the file the camera wrote to, using the path stored by onSelectImage on
                // this same presenter instance.
                final InputStream stream = new FileInputStream(photoFilePath);
                byte[] imageData = getBytes(stream);
                stream.close();
                Bitmap newBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                newBitmap = prepareImage(newBitmap);
                imageUpdated(this.model.encodeBitmap(newBitmap));
            } catch (Exception e) {
                Log.e("CHRONO", e.getLocalizedMessage());
            }
        }
    }

    public void refreshWeatherClicked() {
 		// Asks for confirmation first, because the weather result overwrites the temperature and
 		// pressure fields.
 		new AlertDialog.Builder(activity)
			.setTitle("Refresh Weather")
			.setMessage("Are you sure you want to reload weather data? This will overwrite your temperature and pressure with the current conditions.")
			.setPositiveButton(R.string.ok_button, (dialog, which) -> {
                model.getWeather(new EditShotListModel.WeatherLoadedCallback() {
                    @Override
                    public void onWeatherLoaded(Weather weather) {
                        // true tells the view this update comes from a user refresh rather than
                        // the initial load.
                        view.updateWeatherInfo(
                                weather.getTemperature().intValue(),
                                weather.getPressure().intValue(),
                                true
                        );
                    }
                });
			}).setNegativeButton(R.string.cancel_button, null)
			.create().show();
    }

    /**
     * Screen operations the presenter calls; each one only changes what the screen shows.
     */
    public interface EditShotListView {
        public void updateImage(byte[] updatedImage);

        public void hideKeyboard();

        public void setViewImageEnabled(boolean enabled);

        public void setClearImageEnabled(boolean enabled);

        public void showBlankNameError();

        public void updateTemperature(String updatedTemperature);

        public void updateBulletWeight(float updatedBulletWeight);

        public void updateBarometricPressure(String barometricPressure);

        public void updateNotes(String updatedNotes);

        public void updateShotListName(String updatedShotListName);

        public void addAttributeAtIndex();

        public void deleteAttributeAtIndex(int i);

        public void updateMeasurement(boolean isFeet);

        public void showMetersWarning(boolean show);

        public void updateWeatherInfo(int temperature, int pressure, boolean refreshed);
    }
}
