/*
 * Turns one or more shot lists into export bytes, a file name, a content type and an HTML preview,
 * in one of three formats. The constructor stores the options and calls generateExportData at
 * once, which picks the CSV, text or PDF path by the format code. Each path fills the same four
 * fields from the exporters' output and the first list's name. saveToSDCard and
 * getShareIntentInformation then use those fields, and the option setters save the choice app-wide
 * without regenerating.
 */
package com.lansanex.prochrono.app.models;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lansanex.prochrono.app.AsyncActivity;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.exporters.CSVExporter;
import com.lansanex.prochrono.app.exporters.HTMLExporter;
import com.lansanex.prochrono.app.exporters.PDFExporter;
import com.lansanex.prochrono.app.exporters.TextExporter;
import com.lansanex.prochrono.app.formatters.ShotListFileNameFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ExportPreviewModel {
    // Export Format
    public static int FORMAT_CSV = 1;
    public static int FORMAT_PDF = 2;
    public static int FORMAT_TEXT = 3;

    private final AsyncActivity context;
    private byte[] data;
    private String previewHTML;
    private String contentType;
    private String fileName;

    private List<ShotList> shotLists;
    private boolean includesExtras;
    private boolean transpose;
    private boolean includeImage;
    private int exportFormat;

    public static class IntentInformation {
        public String action;
        public String subject;
        public String text;
        public Uri streamUri;
        public String contentType;
    }

    public ExportPreviewModel(AsyncActivity context, List<ShotList> shotLists, int exportFormat, boolean lastIncludesExtras, boolean lastTranspose, boolean lastIncludeImage) {
        this.context = context;
        this.shotLists = shotLists;
        this.exportFormat = exportFormat;
        this.includesExtras = lastIncludesExtras;
        this.transpose = lastTranspose;
        this.includeImage = lastIncludeImage;

        // Runs before the object is returned, so for a known format the getters have data as soon
        // as construction finishes.
        generateExportData();
    }

    public String getPreviewHtml() {
        return previewHTML;
    }

    public void saveToSDCard() {
        // The activity does the actual write asynchronously with the stored name, type and bytes.
        context.saveFileAsync(fileName, contentType, data);
    }

    public IntentInformation getShareIntentInformation() {
        try {
            File outputDir = context.getCacheDir(); // context being the Activity pointer
            // Writing into the cache directory replaces any earlier export with the same file
            // name.
            File outputFile = new File(outputDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(data);
            }

            // The authority string must match the FileProvider declared for the app, or the call
            // throws and this method returns null.
            Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.lansanex.prochrono.app.fileprovider", outputFile);

            IntentInformation intentInformation = new IntentInformation();
            intentInformation.action = Intent.ACTION_SEND;
            intentInformation.contentType = contentType;
            intentInformation.streamUri = contentUri;
            // The text field is left null.
            intentInformation.subject = "Chronograph Export";

            return intentInformation;
        } catch (Exception e) {
            // Any failure, including a file write error, is logged and yields null, so callers
            // must handle a null result.
            Log.e("CHRONO", "Error exporting to file " + e.getMessage());
        }

        return null;
    }

    public void generateExportData() {
        // Any format code other than the three constants leaves data, preview, name and type null.
        if (exportFormat == FORMAT_CSV) {
            exportCSV(shotLists);
        } else if (exportFormat == FORMAT_TEXT) {
            exportTextSummary(shotLists);
        } else if (exportFormat == FORMAT_PDF) {
            exportPDF(shotLists);
        }
    }

    private void exportTextSummary(List<ShotList> shotLists) {
        String textSummary = "";
        // A single list is written without a separator; with more than one, each summary, the last
        // included, is followed by a dashed line.
        if (shotLists.size() == 1) {
            ShotList shotList = shotLists.get(0);
            TextExporter exporter = new TextExporter();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            exporter.export(shotList, os);
            textSummary = os.toString();
        } else {
            for (ShotList shotList : shotLists) {
                TextExporter exporter = new TextExporter();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                exporter.export(shotList, os);
                textSummary += os.toString() + "--------------------------\n";
            }
        }

        // Escaping the text keeps characters such as < and & from being read as markup inside the
        // pre block.
        previewHTML = "<html><body><pre>" + TextUtils.htmlEncode(textSummary) + "</pre></body></html>";
        // getBytes uses the platform default charset.
        data = textSummary.getBytes();

        ShotListFileNameFormatter nameFormatter = new ShotListFileNameFormatter("txt");

        // The file is named after the first list, so the list must not be empty: "My Load #1" is
        // lowercased, its space and # become underscores, and the double underscore collapses,
        // giving "my_load_1.txt".
        fileName = nameFormatter.format(shotLists.get(0).getName());
        contentType = "text/plain";
    }

    private void exportCSV(List<ShotList> shotLists) {
        boolean isFirst = true;
        String csv = "";
        for (ShotList shotList : shotLists) {

            CSVExporter exporter = new CSVExporter();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Only the first exporter call gets isFirst true.
            exporter.export(shotList, os, isFirst, includesExtras, transpose);
            csv += os.toString();

            isFirst = false;
        }

        StringBuffer html = new StringBuffer();

        html.append("<html><body><table>");

        // The preview treats every newline as a row and every comma as a cell boundary, and skips
        // blank lines so no empty rows appear.
        for (String line : csv.split("\n")) {
            if (!line.trim().equals("")) {
                html.append("<tr>");

                for (String cell : line.split(",")) {
                    html.append("<td nowrap>" + TextUtils.htmlEncode(cell) + "</td>");
                }

                html.append("</tr>");
            }
        }

        html.append("</table></body></html>");

        previewHTML = html.toString();
        data = csv.getBytes();

        ShotListFileNameFormatter nameFormatter = new ShotListFileNameFormatter("csv");

        fileName = nameFormatter.format(shotLists.get(0).getName());
        contentType = "application/csv";
    }

    private void exportPDF(List<ShotList> shotLists) {
        boolean isFirst = true;
        String html = "";
        for (ShotList shotList : shotLists) {

            HTMLExporter exporter = new HTMLExporter(shotList);
            if (isFirst) {
                html += exporter.export(includeImage);
                isFirst = false;
            } else {
                // Lists after the first are separated by four line breaks in the combined HTML.
                html += "<br/><br/><br/><br/>" + exporter.export(includeImage);
            }
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PDFExporter pdfExporter = new PDFExporter();
        pdfExporter.exportHTML(html, os);

        // The preview shows the same HTML that was rendered to PDF.
        previewHTML = html;
        data = os.toByteArray();
        ShotListFileNameFormatter nameFormatter = new ShotListFileNameFormatter("pdf");

        fileName = nameFormatter.format(shotLists.get(0).getName());
        contentType = "application/pdf";
    }

    public boolean getIncludesExtras() {
        return includesExtras;
    }

    public void setIncludesExtras(boolean includesExtras) {
        this.includesExtras = includesExtras;
        // The new value is also stored app-wide; the export fields keep their old contents until
        // generateExportData runs again.
        SharedApplication.getApplication().setCSVIncludesExtras(includesExtras);
    }

    public boolean getIncludeImage() {
        return includeImage;
    }

    public void setIncludeImage(boolean includeImage) {
        this.includeImage = includeImage;
        SharedApplication.getApplication().setIncludeImage(includeImage);
    }

    public boolean getTranspose() {
        return transpose;
    }

    public void setTranspose(boolean transpose) {
        this.transpose = transpose;
        SharedApplication.getApplication().setCSVTranspose(transpose);
    }
}
