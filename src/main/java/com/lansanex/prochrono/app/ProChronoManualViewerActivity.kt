/*
 * Shows a manual in a ViewPager, with the presenter doing the work. The boolean intent extra "dlx"
 * selects the DLX manual over the ProChrono one, and the menu either closes the activity or asks
 * the presenter to share.
 */
package com.lansanex.prochrono.app

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.lansanex.prochrono.app.models.ProChronoManualViewerModel
import com.lansanex.prochrono.app.presenters.ProChronoManualViewerPresenter

class ProChronoManualViewerActivity : BaseActionBarActivity(), ProChronoManualViewerPresenter.View {

    private var presenter: ProChronoManualViewerPresenter? = null

    /**
     * The pager is looked up again on each access, so it only resolves after setContentView has
     * run.
     */
    override val viewPager: ViewPager get() = findViewById(R.id.pager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prochrono_manual)

        val manual =
            if (this.intent.getBooleanExtra("dlx", false)) ProChronoManualViewerModel.MANUAL_DLX
            else ProChronoManualViewerModel.MANUAL_PROCHRONO

        // The presenter is built after setContentView so that viewPager can be found when the
        // presenter uses it.
        presenter = ProChronoManualViewerPresenter(this, ProChronoManualViewerModel(this, "manual-", manual))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_prochrono_manual, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.close) {
            finish()

        } else if (item.itemId == R.id.share) {
            // The presenter is assigned in onCreate, which runs before any menu item can be
            // selected.
            presenter!!.share()
        }
        return super.onOptionsItemSelected(item)
    }
}
