/*
 * Shows the setup-complete screen with a styled title and caption; its button, whose id is
 * disconnect, asks SetupSuccessPresenter to open HomeActivity.
 */
package com.lansanex.prochrono.app.Setup.Success;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansanex.prochrono.app.BaseActivity;
import com.lansanex.prochrono.app.R;

public class SetupSuccess extends BaseActivity {

    private SetupSuccessPresenter setupSuccessPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.setup_success, null));

        // The presenter is created before the click listener is attached, so it exists by the time
        // the button can be pressed.
        setupSuccessPresenter = new SetupSuccessPresenter(this);

        Typeface thinTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        TextView setupSuccesfull = findViewById(R.id.title);
        setupSuccesfull.setTypeface(thinTypeface);

        TextView captcha = findViewById(R.id.captcha);
        captcha.setTypeface(regularTypeface);

        Button disconnect = findViewById(R.id.disconnect);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupSuccessPresenter.startShooting();
            }
        });

    }

    /**
     * The empty body replaces the default, so the back key does nothing and the user leaves only
     * through the button.
     */
    @Override
    public void onBackPressed()
    {

    }
}
