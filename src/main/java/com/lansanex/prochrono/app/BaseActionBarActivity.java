package com.lansanex.prochrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the app's screens. It applies the app theme and rebuilds the screen when the theme
 * changes, and tells SharedApplication when a screen comes to the front or leaves it, so the
 * chronograph is listened to while the app is in front and collected errors are shown.
 */
public class BaseActionBarActivity extends AsyncActivity {

    /** The theme is read in onCreate only, so a new theme needs a new instance of the screen. */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView to style the window and action bar.
        setTheme(SharedApplication.getApplication().getTheme().getThemeResource());
        super.onCreate(savedInstanceState);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(themeReceiver, new IntentFilter(MessageEnumerations.APP_THEME_UPDATED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedApplication.getApplication().onActivityResume();
        SharedApplication.getApplication().handleErrorMessages(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedApplication.getApplication().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(themeReceiver);
    }
}
