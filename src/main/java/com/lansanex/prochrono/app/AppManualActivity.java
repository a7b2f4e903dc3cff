package com.lansanex.prochrono.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lansanex.prochrono.app.models.AppManualModel;
import com.lansanex.prochrono.app.presenters.AppManualPresenter;

/**
 * Shows the app manual's pages in a pager; the Close menu item finishes it through the presenter.
 */
public class AppManualActivity extends BaseActionBarActivity implements AppManualPresenter.AppManualView {
    private AppManualPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manual);

        // The presenter hands the model's adapter to setPagerAdapter, so the pager must exist first.
        presenter = new AppManualPresenter(this, new AppManualModel(getSupportFragmentManager()), this);
    }

    @Override
    public void setPagerAdapter(PagerAdapter adapter) {
        ((ViewPager) findViewById(R.id.app_manual_pager)).setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_manual, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close) {
            presenter.closeClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
