package com.lansanex.prochrono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;

import java.util.Date;
import java.util.List;

/**
 * Imports one string of shots from the connected chronograph and saves its velocities as a new
 * shot list named after the string.
 */
public class ImportStringActivity extends BaseActionBarActivity {

    private EditText stringNumberText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_string);
        setTitle("Import String");

        stringNumberText = findViewById(R.id.import_string_number);
        findViewById(R.id.import_string_button).setOnClickListener(v -> importString());
    }

    private void importString() {
        final int stringNumber;
        try {
            stringNumber = Integer.parseInt(stringNumberText.getText().toString().trim());
        } catch (NumberFormatException e) {
            showMessage("Invalid String", "Please enter the number of a string on the chronograph.");
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Importing");
        progressDialog.setMessage("Please wait while string " + stringNumber + " is imported...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The callback comes on the chronograph's threads, so the results are handled on the UI
        // thread.
        SharedApplication.getApplication().getChronograph().importString(stringNumber, new IProChrono.ImportShotsCallback() {
            @Override
            public void completed(List<CurrentVelocity> velocities) {
                runOnUiThread(() -> saveString(stringNumber, velocities));
            }

            @Override
            public void failed() {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    showMessage("Import Failed", "Unable to import string " + stringNumber + " from the chronograph. Please check the connection and try again.");
                });
            }
        });
    }

    private void saveString(int stringNumber, List<CurrentVelocity> velocities) {
        progressDialog.dismiss();
        if (velocities.isEmpty()) {
            showMessage("Import Failed", "String " + stringNumber + " has no shots.");
            return;
        }

        Date now = new Date();
        ShotList shotList = new ShotList();
        shotList.setName("String " + stringNumber);
        shotList.setCreatedDate(now);
        shotList.setLastUpdatedDate(now);
        // The chronograph reports feet per second.
        shotList.setMeasurement(ShotList.Measurement.IMPERIAL);

        // The data source broadcasts the created and updated list, so the home list reloads.
        ShotListDataSource dataSource = SharedApplication.getApplication().getDataSource();
        dataSource.createShotList(shotList);
        for (int i = 0; i < velocities.size(); i++) {
            Shot shot = new Shot();
            shot.setFeetPerSec(velocities.get(i).velocity);
            // Dates are stored in whole seconds: one second apart, ending now, keeps the shots in
            // string order.
            shot.setRecordedDate(new Date(now.getTime() - (velocities.size() - 1 - i) * 1000L));
            dataSource.addShotToShotList(shotList, shot);
        }
        finish();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton("OK", null).create().show();
    }
}
