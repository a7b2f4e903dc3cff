/*
 * Launches HomeActivity from the given context; startShooting adds no intent flags and does not
 * itself finish the calling screen.
 */
package com.lansanex.prochrono.app.Setup.Success;

import android.content.Context;
import android.content.Intent;

import com.lansanex.prochrono.app.HomeActivity;

public class SetupSuccessPresenter {

    private Context context;

    public SetupSuccessPresenter(Context context) {
        this.context = context;
    }

    public void startShooting() {
        Intent i = new Intent(context, HomeActivity.class);
        context.startActivity(i);
    }
}
