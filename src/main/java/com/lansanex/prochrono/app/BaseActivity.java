package com.lansanex.prochrono.app;

import android.os.Bundle;
import android.view.Window;

/**
 * Base of the full-screen setup pages: a BaseActionBarActivity without the title bar.
 */
public class BaseActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allowed until setContentView builds the window's decor.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
