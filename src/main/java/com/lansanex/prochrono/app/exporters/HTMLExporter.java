/*
 * Builds one self-contained HTML page for a shot list, with all styling written as inline style
 * attributes rather than a stylesheet. The constructor loads the list's shots once from the shared
 * data source, and export then writes, in order, a header with the list name, the notes if
 * present, the summary tables, the image if requested, and the per-shot table. The appendX helpers
 * all write into the single StringBuilder that export owns, so their call order is the order of
 * the page sections. The image goes in as a base64 data URI, which PDFExporter's image provider
 * decodes.
 */
package com.lansanex.prochrono.app.exporters;

import android.text.Html;
import android.util.Base64;

import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.calculations.FootPounds;
import com.lansanex.prochrono.app.calculations.PowerFactor;
import com.lansanex.prochrono.app.calculations.PowerFactorSummary;
import com.lansanex.prochrono.app.calculations.ShotListSummary;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.AverageFormatter;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.formatters.FootPoundsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.formatters.PrintableTextFormatter;
import com.lansanex.prochrono.app.formatters.StandardDeviationFormatter;
import com.lansanex.prochrono.app.utils.Pair;

import java.text.DateFormat;
import java.util.Locale;

public class HTMLExporter {

    /**
     * The list whose name, notes, conditions, weight, measurement, image and attributes are read
     * on every export call.
     */
    private ShotList shotList;
    /**
     * Shots loaded at construction time; shots recorded afterwards do not appear unless a new
     * exporter is created.
     */
    private Shot[] shots;

    public HTMLExporter(ShotList shotList){
        this.shotList = shotList;
        shots = SharedApplication.getApplication().getDataSource().getAllShotsInShotList(shotList);
    }

    /**
     * Rebuilds the whole page on each call and returns it as a string; includeImage has no effect
     * when the list has no image.
     */
    public String export(boolean includeImage){

        StringBuilder sb = new StringBuilder();

        // The wrapper div carries the base font and colour for everything inside it; it is closed
        // together with body and html in the final append of export.
        sb.append("<html><head></head><body style=\"margin:12px\"><div style=\"" + getExportStyles() + "\">");
        appendHeader(sb);

        // Notes are skipped when null or empty, the same test isStringBlank applies elsewhere.
        if (shotList.getNotes() != null && !shotList.getNotes().equals(""))
            appendNotes(sb);

        appendSummary(sb);

        // NO_WRAP keeps the base64 text on one line so the data URI is unbroken; the MIME type is
        // always declared as JPEG.
        if (includeImage && shotList.getImage() != null)
            sb.append(String.format(Locale.getDefault(), "<div style=\"%s\"><br/><img style=\"%s\" src=\"data:image/jpeg;base64,%s\" /></div>",
                getShotListImageContainerStyles(), getShotListImageStyles(), Base64.encodeToString(shotList.getImage(), Base64.NO_WRAP)));

        appendShotList(sb);

        return sb.append("</div></body></html>").toString();
    }

    /**
     * Writes the per-shot table in one of two layouts: three columns when the bullet weight is
     * zero, or five columns adding energy and power factor otherwise.
     */
    private void appendShotList(StringBuilder sb){

        sb.append("<br/><br/>");
        // The doubled percent sign is String.format's escape, so the output reads width="100%".
        sb.append(String.format(Locale.getDefault(), "<table width=\"100%%\" cellspacing=\"0\" cellpadding=\"0\" style=\"%s\">", getShotListTableStyles()));

        // Short date and time style in the device's default locale, so the Date column's text
        // varies with locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        FootPoundsFormatter fpFormatter = new FootPoundsFormatter();
        PowerFactorFormatter pfFormatter = new PowerFactorFormatter();

        if (shotList.getBulletWeight() == 0) {
            sb.append("<thead><tr>");
            sb.append("<th style=\"" + getShotListTHStyles() + "\">#</th>");
            sb.append("<th style=\"" + getShotListTHStyles() + "\">Velocity</th>");
            sb.append("<th style=\"" + getShotListTHStyles() + "\">Date</th>");
            sb.append("</tr></thead>");

            sb.append("<tbody>");
            // Rows run from the last shot to the first, while the # cell still shows i + 1; with
            // three shots the rows read 3, 2, 1.
            for (int i = shots.length - 1; i >= 0; i--){
                Shot s = shots[i];

                // The style strings are joined into the format pattern itself, so they must not
                // contain a percent sign or String.format would read it as a specifier.
                sb.append(String.format(
                        "<tr><td style=\"" + getShotListTDStyles() + "\">%d</td><td style=\"" + getShotListTDStyles() + "\">%s</td><td style=\"" + getShotListTDStyles() + "\">%s</td></tr>",
                        i + 1,
                        s.getFeetPerSec().toString(),
                        df.format(s.getRecordedDate())));
            }
            sb.append("</tbody>");
        }
        else{
            float weight = shotList.getBulletWeight();
            // IMPERIAL selects the foot-pounds label and any other measurement the meters/kgs
            // label; this text heads the energy column.
            String unit = SharedApplication.getApplication().getApplicationContext().getString(shotList.getMeasurement() == ShotList.Measurement.IMPERIAL ? R.string.foot_lbs_label : R.string.meters_kgs_label);
            sb.append(String.format("<thead><tr><th style=\"" + getShotListTHStyles() + "\">#</th><th style=\"" + getShotListTHStyles() + "\">Velocity</th><th style=\"" + getShotListTHStyles() + "\">%s</th><th style=\"" + getShotListTHStyles() + "\">Power Factor</th><th style=\"" + getShotListTHStyles() + "\">Date</th></tr></thead>", unit));

            sb.append("<tbody>");
            for (int i = shots.length - 1; i >= 0; i--){
                Shot s = shots[i];

                // Energy and power factor are computed per shot from its velocity, the list's
                // weight and measurement, then formatted for display.
                sb.append(String.format(
                        "<tr><td style=\"" + getShotListTDStyles() + "\">%d</td><td style=\"" + getShotListTDStyles() + "\">%s</td><td style=\"" + getShotListTDStyles() + "\">%s</td><td style=\"" + getShotListTDStyles() + "\">%s</td><td style=\"" + getShotListTDStyles() + "\">%s</td></tr>",
                        i + 1,
                        s.getFeetPerSec().toString(),
                        fpFormatter.format(FootPounds.calculateEnergy(s.getFeetPerSec(), weight, shotList.getMeasurement())),
                        pfFormatter.format(PowerFactor.calculatePowerFactor(shotList.getMeasurement(), s.getFeetPerSec(), weight)),
                        df.format(s.getRecordedDate())));
            }
            sb.append("</tbody>");
        }

        sb.append("</table>");
    }

    /**
     * Writes a two-column layout: the left table holds temperature, pressure, bullet weight and,
     * for a positive weight, power factor figures; the right table holds the velocity statistics.
     * A custom attributes table follows when any exist.
     */
    private void appendSummary(StringBuilder sb){

        AverageFormatter avg_f = new AverageFormatter();
        StandardDeviationFormatter sd_f = new StandardDeviationFormatter();
        BulletWeightFormatter weight_f = new BulletWeightFormatter();
        PrintableTextFormatter printableFormatter = new PrintableTextFormatter(true);

        sb.append("<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
        sb.append("<tr valign=\"top\"><td width=\"50%\">");

        sb.append("<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");

        // User text is passed through Html.escapeHtml before formatting, so markup in temperature
        // or pressure shows as text; blank values print N/A. The trailing non-breaking spaces pad
        // the cell.
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Temperature:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", isStringBlank(shotList.getTemperature()) ? "N/A" : printableFormatter.format(Html.escapeHtml(shotList.getTemperature()))));
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Pressure:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", isStringBlank(shotList.getBarometricPressure()) ? "N/A" : printableFormatter.format(Html.escapeHtml(shotList.getBarometricPressure()))));
        // A non-zero weight is printed, but the power factor rows below need a strictly positive
        // weight.
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Bullet Weight:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", shotList.getBulletWeight() != 0 ? weight_f.format(shotList.getBulletWeight()) : "N/A"));

        if (shotList.getBulletWeight() > 0){
            // Power factor statistics are computed over all shots with the list's weight and
            // measurement.
            PowerFactorSummary summary = PowerFactorSummary.calculate(shotList.getBulletWeight(),shots, shotList.getMeasurement());
            PowerFactorFormatter f = new PowerFactorFormatter();
            sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Power Factor Average:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", f.format(summary.getAverage())));
            sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Power Factor Low:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", f.format(summary.getSpreadMin())));
            sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Power Factor High:</th><td style=\"" + getSummaryTDStyles() + "\">%s&nbsp;&nbsp;&nbsp;</td></tr>", f.format(summary.getSpreadMax())));
        }

        sb.append("</table>");
        sb.append("</td><td width=\"50%\">");

        // Velocity statistics are computed here, separately from the power factor summary above.
        ShotListSummary summary = ShotListSummary.calculate(shots);

        sb.append("<table class=\"summary\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        // The shot count comes from the array length rather than from the summary.
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Number of Shots:</th><td style=\"" + getSummaryTDStyles() + "\">%d</td></tr>",shots.length));
        // The %d conversions here need integral values from the summary; a floating value would
        // make String.format throw.
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Minimum:</th><td style=\"" + getSummaryTDStyles() + "\">%d</td></tr>",summary.getSpreadMin()));
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Maximum:</th><td style=\"" + getSummaryTDStyles() + "\">%d</td></tr>",summary.getSpreadMax()));
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Spread:</th><td style=\"" + getSummaryTDStyles() + "\">%d</td></tr>",summary.getSpread()));
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Average:</th><td style=\"" + getSummaryTDStyles() + "\">%s</td></tr>", avg_f.format(summary.getAverage())));
        sb.append(String.format("<tr><th style=\"" + getSummaryTHStyles() + "\">Standard Deviation:</th><td style=\"" + getSummaryTDStyles() + "\">%s</td></tr>", sd_f.format(summary.getStandardDeviation())));

        sb.append("</table>");
        sb.append("</td></tr></table>");

        // The section is written only when the attribute list is non-null and non-empty.
        if (shotList.getAttributes() != null && shotList.getAttributes().size() > 0){

            sb.append("<br/><br/>");
            sb.append("<h3 style=\"");
            sb.append(getH3Styles());
            sb.append("\">Custom Attributes</h3>");
            sb.append("<table width=\"100%\">");

            // Keys and values are HTML-escaped, each pair on its own row, with the key kept on one
            // line in bold.
            for (Pair<String, String> attribute : shotList.getAttributes()){
                sb.append("<tr><td style=\"white-space: nowrap; padding-right: 10px;\"><strong>");
                sb.append(attribute.first != null ? Html.escapeHtml(attribute.first) : null);
                sb.append("</strong></td><td>");
                sb.append(attribute.second != null ? Html.escapeHtml(attribute.second) : null);
                sb.append("</td></tr>");
            }

            sb.append("</table>");

        }
    }

    /**
     * Only null and the empty string count as blank; a value of spaces is printed as is.
     */
    private boolean isStringBlank(String value){
        return (value == null || value.equals(""));
    }

    /**
     * Escaping makes any markup in the notes appear as literal text; export calls this only when
     * notes are non-blank.
     */
    private void appendNotes(StringBuilder sb){
        sb.append("<p>");
        sb.append(Html.escapeHtml(shotList.getNotes()));
        sb.append("</p>");
    }

    /**
     * A two-cell table with the escaped list name on the left and a fixed title on the right in
     * grey, over a bottom border that separates it from the body.
     */
    private void appendHeader(StringBuilder sb){
        sb.append("<div style=\"" + getHeaderStyles() + "\">");
        sb.append("<table width=\"100%\"><tr>");
        sb.append(String.format("<td><h1 style=\"" + getH1Styles() + "\">%s</h1></td>", Html.escapeHtml(shotList.getName())));
        sb.append("<td align=\"right\"><h1 style=\"" + getH1Styles() + getH1TitleStyles() + "\">Digital Link</h1></td>");
        sb.append("</tr></table>");
        sb.append("</div>");
    }

    /**
     * These getters return fixed CSS fragments that are pasted into style attributes, so each must
     * be valid inline CSS and free of double quotes.
     */
    private String getExportStyles(){
        return "color:black;font-family:sans-serif !important; font-size: 11px;";
    }

    private String getH1Styles(){
        return "font-weight: bold;font-size: 18px;";
    }

    private String getH1TitleStyles(){
        return "color:#aaa;";
    }

    private String getH2Styles(){
        return "font-size:14px;";
    }

    private String getH3Styles(){
        return "font-size:14px;";
    }

    private String getHeaderStyles(){
        return "border-bottom: 1px solid #000; margin-bottom: 20px; padding-bottom: 8px;";
    }

    private String getShotListImageContainerStyles(){
        return "text-align: center;";
    }

    private String getShotListImageStyles(){
        // Caps the image at 250px tall and three quarters of the width in the HTML page.
        return "max-height: 250px; max-width: 75%;";
    }

    private String getShotListTDStyles(){
        return "padding: 3px 7px; text-align: right; font-family: monospace; border: 1px solid black;";
    }

    private String getShotListTHStyles(){
        return "white-space: nowrap; border: 1px solid black; padding: 3px 7px; text-align: right;";
    }

    private String getShotListTableStyles(){
        return "border-collapse: collapse; width: 100%;";
    }

    private String getSummaryTDStyles(){
        return "text-align: left;padding: 0 8px;white-space: nowrap;";
    }

    private String getSummaryTHStyles(){
        return "text-align: left;padding-right: 8px;white-space: nowrap;";
    }
}
