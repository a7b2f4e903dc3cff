/*
 * Hosts the initial setup screen while the app searches for a chronograph. It styles the texts and
 * passes lifecycle events to SetupPresenter. The presenter starts discovery on resume and stops it
 * on pause. On a discovery broadcast it opens the success screen and asks this activity to close
 * through the SetupView callbacks.
 */
package com.lansanex.prochrono.app.Setup.Initial;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lansanex.prochrono.app.BaseActionBarActivity;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;

public class SetupActivity extends BaseActionBarActivity implements SetupPresenter.SetupView {

    private SetupPresenter setupPresenter;
    private SetupModel setupModel;
    private TextView welcomeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.setup_welcome, null));

        welcomeText = findViewById(R.id.welcomeText);

        // Callers can set the boolean extra showReconnect to reuse this screen for reconnection;
        // when it is absent it defaults to false and the layout's own welcome text stays.
        boolean showReconnect = getIntent().getBooleanExtra("showReconnect", false);

        if(showReconnect) {
            welcomeText .setText("Reconnect to Digital Link");
            welcomeText .setTextColor(0xEFF67E22);
        }


        Typeface thinTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");

        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        welcomeText.setTypeface(thinTypeface);

        TextView captcha = findViewById(R.id.captcha);
        captcha.setTypeface(regularTypeface);

        TextView looking_message = findViewById(R.id.looking_message);
        looking_message.setTypeface(regularTypeface);


        // The activity serves as the Context, which the presenter later casts to Activity, and as
        // the SetupView that receives closeActivity, showHelp and setWelcomeText.
        setupPresenter = new SetupPresenter(this, new SetupModel(), this);

    }

    @Override
    public void setWelcomeText(String newText)
    {
        welcomeText.setText(newText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discovery and the receiver start each time the screen becomes visible, and onPause
        // undoes both, so the two calls must stay paired.
        setupPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setupPresenter.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Cancel just finishes the activity, which also runs onPause and so stops discovery;
            // the early return skips the superclass handler.
            case R.id.action_cancel:
                finish();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void closeActivity()
    {
        finish();
    }

    @Override
    public void showHelp()
    {
        SharedApplication.getApplication().showHelp(this);
    }

}
