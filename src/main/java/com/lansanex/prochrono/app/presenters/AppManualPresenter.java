/*
 * Connects the app manual screen: at construction it hands the model's pager adapter to the view.
 * When the close action is clicked, it finishes the hosting activity.
 */
package com.lansanex.prochrono.app.presenters;

import android.app.Activity;

import androidx.viewpager.widget.PagerAdapter;

import com.lansanex.prochrono.app.models.AppManualModel;

public class AppManualPresenter {
    private AppManualModel model = null;
    private Activity activity = null;
    private AppManualView view = null;

    public AppManualPresenter(Activity activity, AppManualModel model, AppManualView view) {
        this.activity = activity;
        this.model = model;
        this.view = view;
        // The adapter is set once here, so the view shows the manual pages as soon as the
        // presenter exists.
        this.view.setPagerAdapter(model.getAdapter());
    }

    public void closeClicked() {
        activity.finish();
    }

    public interface AppManualView {
        public void setPagerAdapter(PagerAdapter adapter);
    }
}
