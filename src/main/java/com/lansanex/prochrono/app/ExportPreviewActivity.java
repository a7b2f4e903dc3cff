package com.lansanex.prochrono.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.models.ExportPreviewModel;
import com.lansanex.prochrono.app.presenters.ExportPreviewPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Previews the export of the shot lists given by id in one format; the menu saves or shares it
 * and toggles the format's options, which are kept as preferences and rebuild the preview.
 */
public class ExportPreviewActivity extends BaseActionBarActivity implements ExportPreviewPresenter.ExportPreviewView {

    private ExportPreviewPresenter presenter;
    private WebView webView;
    private int format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_preview);
        setTitle(getIntent().getStringExtra("title"));

        webView = findViewById(R.id.export_preview_web_view);

        SharedApplication app = SharedApplication.getApplication();
        List<ShotList> shotLists = new ArrayList<ShotList>();
        for (long shotListId : getIntent().getLongArrayExtra("shotListIds")) {
            shotLists.add(app.getDataSource().getShotListWithId(shotListId));
        }
        format = getIntent().getIntExtra("format", ExportPreviewModel.FORMAT_TEXT);

        // The presenter shows the preview at once, so the web view must be found first.
        presenter = new ExportPreviewPresenter(this, new ExportPreviewModel(this, shotLists, format,
                app.getCSVIncludesExtras(), app.getCSVTranspose(), app.getIncludeImage()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_export_preview, menu);
        // Only the chosen format's options are offered, checked as last kept.
        menu.findItem(R.id.export_preview_csv_extras).setVisible(format == ExportPreviewModel.FORMAT_CSV).setChecked(presenter.getCSVIncludesExtras());
        menu.findItem(R.id.export_preview_csv_transpose).setVisible(format == ExportPreviewModel.FORMAT_CSV).setChecked(presenter.getCSVTranspose());
        menu.findItem(R.id.export_preview_include_image).setVisible(format == ExportPreviewModel.FORMAT_PDF).setChecked(presenter.getIncludeImage());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.export_preview_save) {
            presenter.onSave();
        } else if (item.getItemId() == R.id.export_preview_share) {
            presenter.onShare();
        } else if (item.getItemId() == R.id.export_preview_csv_extras) {
            // The presenter keeps the new choice and rebuilds the preview.
            item.setChecked(!item.isChecked());
            presenter.setCSVIncludesExtras(item.isChecked());
        } else if (item.getItemId() == R.id.export_preview_csv_transpose) {
            item.setChecked(!item.isChecked());
            presenter.setCSVTranspose(item.isChecked());
        } else if (item.getItemId() == R.id.export_preview_include_image) {
            item.setChecked(!item.isChecked());
            presenter.setIncludeImage(item.isChecked());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setHtmlContent(String htmlContent) {
        // With a base URL the HTML is not read as a URL, where the "#" column header would end it.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void startIntent(ExportPreviewModel.IntentInformation info) {
        Intent shareIntent = new Intent(info.action);
        shareIntent.setType(info.contentType);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, info.subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, info.text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, info.streamUri);
        // The receiver reads the file through the FileProvider URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share via..."));
    }
}
