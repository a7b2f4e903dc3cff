/*
 * Shows the connected-device screen with styled text and one button; pressing it hands control to
 * SetupConnectedPresenter, which resets the chronograph's stored configuration through
 * SetupConnectedModel and then finishes this activity.
 */
package com.lansanex.prochrono.app.Setup.Connected;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansanex.prochrono.app.BaseActivity;
import com.lansanex.prochrono.app.R;

public class SetupConnected extends BaseActivity implements SetupConnectedPresenter.SetupConnectedView {

    SetupConnectedPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.setup_reconfigure, null));

        TextView welcomeText = findViewById(R.id.welcomeText);
        // Both typefaces are loaded from the app's assets on every creation; welcomeText and
        // captcha must exist in setup_reconfigure, or the setTypeface calls fail.
        Typeface thinTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        welcomeText.setTypeface(thinTypeface);

        TextView captcha = findViewById(R.id.captcha);
        captcha.setTypeface(regularTypeface);

        // The activity is passed both as the Activity to finish and as the view, but the view
        // interface declares no methods, so nothing is called back through it.
        presenter = new SetupConnectedPresenter(this, new SetupConnectedModel(), this);

        Button disconnect = findViewById(R.id.disconnect);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onDisconnectPressed();
            }
        });

    }

}
