/*
 * Drives device discovery for the setup screen. onResume starts discovery through SetupModel and
 * listens for the discovered broadcast. onPause stops both. A matching broadcast launches
 * SetupSuccess and closes the setup view. Help is shown once, using a flag kept by the shared
 * application.
 */
package com.lansanex.prochrono.app.Setup.Initial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.Setup.Success.SetupSuccess;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;

public class SetupPresenter {

    private Context context;
    private SetupModel setupModel;
    private SetupView setupView;

    public SetupPresenter(Context context, SetupModel setupModel, SetupView setupView) {
        this.context = context;
        this.setupModel = setupModel;
        this.setupView = setupView;
    }
    private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again before acting, so only the discovered event opens the
            // success screen.
            if (intent.getAction().equals(IProChrono.PROCHRONO_DISCOVERED)) {
                deviceDetected();
            }
        }
    };


    public void deviceDetected() {
        Log.i("DL", "Device detected.");
        // context must be an Activity, since it is cast to override the transition; the success
        // screen starts before this one closes.
        Intent i = new Intent(context, SetupSuccess.class);
        context.startActivity(i);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setupView.closeActivity();
    }

    public void onResume() {

        setupModel.startDiscovery();

       SharedApplication.getApplication().getBroadcastManager().registerReceiver(foundReceiver, new IntentFilter(IProChrono.PROCHRONO_DISCOVERED));

        // The flag is set before help is shown, so help appears only on the first resume that
        // finds it unset.
        if(!SharedApplication.getApplication().hasSeenHelp()) {
            SharedApplication.getApplication().setHasSeenHelp(true);
            setupView.showHelp();
        }

    }

    public void onPause() {

        setupModel.stopDiscovery();
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(foundReceiver);

    }

    public interface SetupView {

        void closeActivity();
        void showHelp();
        void setWelcomeText(String message);

    }
}
