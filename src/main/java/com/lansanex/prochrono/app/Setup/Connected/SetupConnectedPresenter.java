/*
 * Handles the disconnect button: the model resets the chronograph configuration and the activity
 * is then closed.
 */
package com.lansanex.prochrono.app.Setup.Connected;

import android.app.Activity;

public class SetupConnectedPresenter {

    private Activity activity;
    private SetupConnectedModel model;
    private SetupConnectedView view;

    public SetupConnectedPresenter(Activity activity, SetupConnectedModel model, SetupConnectedView view) {
        this.activity = activity;
        this.model = model;
        this.view = view;
    }

    public void onDisconnectPressed() {
        // The reset runs before finish(), so the configuration is cleared before the screen goes
        // away.
        model.disconnectProChrono();
        activity.finish();
    }

    public interface SetupConnectedView { }
}
