/*
 * Shows the model's export preview and keeps it current. The HTML is loaded into the view at
 * construction. Each option setter changes the model, regenerates the export data and reloads the
 * preview. Save is delegated to the model, and share passes intent details to the view only when
 * the model supplies them.
 */
package com.lansanex.prochrono.app.presenters;

import com.lansanex.prochrono.app.models.ExportPreviewModel;

public class ExportPreviewPresenter {
    private final ExportPreviewModel model;
    private final ExportPreviewView view;
    private boolean CSVTranspose;

    public ExportPreviewPresenter(ExportPreviewView view, ExportPreviewModel model) {
        this.view = view;
        this.model = model;
        setupPreview();
    }

    private void setupPreview() {
        view.setHtmlContent(model.getPreviewHtml());
    }

    public void onSave() {
        model.saveToSDCard();
    }

    public void onShare() {
        ExportPreviewModel.IntentInformation info = model.getShareIntentInformation();
        // A null result from the model means nothing to share, so no intent is started.
        if (info != null)
            view.startIntent(info);
    }

    public boolean getCSVIncludesExtras() {
        return model.getIncludesExtras();
    }

    public void setCSVIncludesExtras(boolean isExtras) {
        model.setIncludesExtras(isExtras);
        // Data must be regenerated before setupPreview, or the preview would still show the old
        // option.
        model.generateExportData();
        setupPreview();
    }

    public boolean getCSVTranspose() {
        return model.getTranspose();
    }

    public void setCSVTranspose(boolean isTransposed) {
        model.setTranspose(isTransposed);
        model.generateExportData();
        setupPreview();
    }

    public boolean getIncludeImage() {
        return model.getIncludeImage();
    }

    public void setIncludeImage(boolean isChecked) {
        model.setIncludeImage(isChecked);
        model.generateExportData();
        setupPreview();
    }

    public String getTitle() {
        return "Export Shot List";
    }

    public interface ExportPreviewView {
        public void setHtmlContent(String htmlContent);

        public void showMessage(String message);

        public void startIntent(ExportPreviewModel.IntentInformation info);
    }
}
