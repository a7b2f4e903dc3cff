package com.lansanex.prochrono.app;

import android.app.Application;

/**
 * The app's Application, named in the manifest: creates the process-wide SharedApplication.
 */
public class ChronoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedApplication.createApplication(this);
    }
}
