package com.lansanex.prochrono.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread, such as the chronograph's timers, by posting them to the main
 * looper.
 */
public class ToastUtils {

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ToastUtils(Context context) {
        this.context = context;
    }

    public void longToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
