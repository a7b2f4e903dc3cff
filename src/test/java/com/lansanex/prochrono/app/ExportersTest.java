/*
 * Checks each exporter's output directly, comparing whole strings or key fragments. Lists are
 * stored through the data source, each with shots of 1000, 1010 and 1020. The helpers run
 * TextExporter, CSVExporter and HTMLExporter into strings. PDFExporter is given the HTML report,
 * and its output is read back with PdfReader and PdfTextExtractor. The last test starts
 * ExportPreviewActivity from an intent carrying list ids and a format, and reads the HTML passed
 * to its WebView. Expected dates come from date, which formats the same instants the shots were
 * stored with.
 */
package com.lansanex.prochrono.app;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.exporters.CSVExporter;
import com.lansanex.prochrono.app.exporters.HTMLExporter;
import com.lansanex.prochrono.app.exporters.PDFExporter;
import com.lansanex.prochrono.app.exporters.TextExporter;
import com.lansanex.prochrono.app.models.ExportPreviewModel;
import com.lansanex.prochrono.app.utils.Pair;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exporters' rules: the text summary's fields and order, CSV plain and transposed with and
 * without summary, the HTML report with and without weight and image, the PDF made from it, and
 * several lists in one preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportersTest {

    /** A stored list with shots 1000, 1010, 1020, one a second from 1 600 000 000 s. */
    private static ShotList store(String name, String notes, float weight, ShotList.Measurement m, String temperature) {
        ShotList sl = new ShotList();
        sl.setName(name);
        sl.setNotes(notes);
        sl.setBulletWeight(weight);
        sl.setMeasurement(m);
        sl.setTemperature(temperature);
        // Pressure is set only when a temperature is given, so a null temperature means no weather
        // fields at all.
        sl.setBarometricPressure(temperature == null ? null : "29.9");
        sl.setCreatedDate(new Date(1_600_000_000_000L));
        // The updated date is set to the same value as the created date.
        sl.setLastUpdatedDate(sl.getCreatedDate());
        SharedApplication.getApplication().getDataSource().createShotList(sl);
        for (int i = 0; i < 3; i++) {
            Shot shot = new Shot();
            // Velocities 1000, 1010 and 1020 give average 1010, spread 20, and a standard
            // deviation of sqrt(200/3) ≈ 8.16, shown as 8.
            shot.setFeetPerSec(1000 + 10 * i);
            shot.setRecordedDate(new Date(1_600_000_000_000L + 1000 * i));
            SharedApplication.getApplication().getDataSource().addShotToShotList(sl, shot);
        }
        return sl;
    }

    private static ShotList full() throws Exception {
        // The name holds a comma, quotes and a non-ASCII letter, and the temperature a degree
        // sign, to exercise CSV quoting and HTML character encoding.
        ShotList sl = store("Load, \"A\" é", "Hot day", 115, ShotList.Measurement.IMPERIAL, "80°F");
        // The attribute is added to the list getAttributes returns; its value's comma forces CSV
        // quoting.
        sl.getAttributes().add(new Pair<>("Powder", "N320, fast"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes a 40×30 RGB image as JPEG for the image checks.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        sl.setImage(jpeg.toByteArray());
        return sl;
    }

    private static String text(ShotList sl) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TextExporter().export(sl, out);
        return out.toString();
    }

    private static String csv(ShotList sl, boolean header, boolean summary, boolean transposed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CSVExporter().export(sl, out, header, summary, transposed);
        return out.toString();
    }

    /** The report without its inline styles. */
    private static String html(ShotList sl, boolean image) {
        // Strips inline style attributes so assertions match structure and text only.
        return new HTMLExporter(sl).export(image).replaceAll(" style=\"[^\"]*\"", "");
    }

    private static String date(int i) {
        // Formats the same three instants the shots were stored at; k is the hour as 1–24.
        return new SimpleDateFormat("MM/dd/yyyy k:mm:ss").format(new Date(1_600_000_000_000L + 1000 * i));
    }

    @Test
    public void textSummaryFieldsInOrder() throws Exception {
        ShotList sl = full();
        // An attribute named like a field replaces its value in the field's place.
        sl.getAttributes().add(new Pair<>("Notes", "Windy"));
        // Power factors follow velocity × weight / 1000: 1000 × 115 / 1000 = 115, 1020 gives 117.3
        // → 117, average 1010 gives 116.15 → 116; the degree sign is absent from "80F".
        assertEquals("Name: Load, \"A\" é\r\nNotes: Windy\r\nShots: 3\r\nAverage: 1010 ft/s\r\nSD: 8 ft/s\r\n"
                + "Min: 1000 ft/s\r\nMax: 1020 ft/s\r\nSpread: 20 ft/s\r\nPower Factor Average: 116\r\n"
                + "Power Factor Low: 115\r\nPower Factor High: 117\r\nBarometric Pressure: 29.9\r\n"
                + "Temperature: 80F\r\nWeight: 115.0 gr.\r\nPowder: N320, fast\r\n", text(sl));
        // Without notes, weight, weather or attributes those lines are left out; metric is m/s.
        assertEquals("Name: Bare\r\nShots: 3\r\nAverage: 1010 m/s\r\nSD: 8 m/s\r\nMin: 1000 m/s\r\n"
                + "Max: 1020 m/s\r\nSpread: 20 m/s\r\n", text(store("Bare", "", 0, ShotList.Measurement.METRIC, null)));
    }

    @Test
    public void csvPlainAndTransposedWithAndWithoutSummary() throws Exception {
        ShotList sl = full();
        // The whole field is quoted and its inner quotes are doubled; the é is absent from the
        // expected name, as the ° is from 80F in the rows.
        String name = "\"Load, \"\"A\"\" \"";
        String header = "Shot List,Index,Velocity,Temperature,Barometric Pressure,Bullet Weight,Ft/Lbs,Power Factor,Date\r\n";
        // Each row repeats list name, index, weather, weight, energy and power factor; energy
        // rises with velocity, from 255.33 to 265.65.
        String rows = name + ",1,1000,80F,29.9,115.0,255.33,115," + date(0) + "\r\n"
                + name + ",2,1010,80F,29.9,115.0,260.46,116," + date(1) + "\r\n"
                + name + ",3,1020,80F,29.9,115.0,265.65,117," + date(2) + "\r\n";
        assertEquals(header + rows, csv(sl, true, false, false));
        // Lists after the first get no header.
        assertEquals(rows, csv(sl, false, false, false));
        // Summary lines end in \n, while header and shot rows end in \r\n.
        String summary = "Name," + name + "\nNotes,Hot day\nNumber of Shots,3\nExtreme Spread,20\nAverage,1010\n"
                + "Standard Deviation,8\nPower Factor Average,116\nPower Factor Low,115\nPower Factor High,117\n";
        String attributes = "Powder,\"N320, fast\"\n\n";
        // With summary, the attribute lines and a blank line come before the header and shot rows.
        assertEquals(summary + attributes + header + rows, csv(sl, true, true, false));

        // Transposed: weather and weight join the summary; the shots run across three rows.
        String shots = "Shot 1,Shot 2,Shot 3\r\n1000,1010,1020\r\n" + date(0) + "," + date(1) + "," + date(2) + "\r\n";
        // Transposed summary adds Temperature with its degree sign, Pressure and Bullet Weight
        // before the attributes.
        assertEquals(summary + "Temperature,80°F\nPressure,29.9\nBullet Weight,115.0\n" + attributes + shots,
                csv(sl, true, true, true));
        // Without summary, the transposed output is just the label row, the velocities row and the
        // dates row.
        assertEquals(shots, csv(sl, true, false, true));
        // Lists after the first get the shots without the label row.
        assertEquals("1000,1010,1020\r\n" + date(0) + "," + date(1) + "," + date(2) + "\r\n", csv(sl, false, false, true));
        // Notes with a comma, quote or line break are quoted like the other fields.
        assertTrue(csv(store("N", "Hot, \"dry\"\nday", 0, ShotList.Measurement.IMPERIAL, null), false, true, false)
                .startsWith("Name,N\nNotes,\"Hot, \"\"dry\"\"\nday\"\nNumber of Shots,3\n"));

        // Metric: the metric energy label; no weight leaves energy and power factor blank.
        assertTrue(csv(store("M", "", 0, ShotList.Measurement.METRIC, null), true, false, false).contains(",Meter/kgs,Power Factor,Date\r\nM,1,1000,,,0.0,,," + date(0)));
    }

    @Test
    public void htmlReportAndItsPdfWithAndWithoutWeightAndImage() throws Exception {
        ShotList sl = full();
        String report = html(sl, true);
        // The image is embedded as a base64 data URI; NO_WRAP keeps the encoding on one line so it
        // matches.
        assertTrue(report.contains("<img src=\"data:image/jpeg;base64," + Base64.encodeToString(sl.getImage(), Base64.NO_WRAP) + "\" />"));
        // Non-ASCII characters become numeric entities: é as &#233; and ° as &#176;.
        assertTrue(report.contains("<td><h1>Load, \"A\" &#233;</h1></td>"));
        assertTrue(report.contains("<p>Hot day</p>"));
        assertTrue(report.contains("<th>Temperature:</th><td>80&#176;F&nbsp;&nbsp;&nbsp;</td>"));
        assertTrue(report.contains("<tr><td><strong>Powder</strong></td><td>N320, fast</td></tr>"));
        // Newest shot first, each with its own number, energy and power factor.
        assertTrue(report.contains("<thead><tr><th>#</th><th>Velocity</th><th>Ft/Lbs</th><th>Power Factor</th><th>Date</th></tr></thead>"
                + "<tbody><tr><td>3</td><td>1020</td><td>265.65</td><td>117</td>"));
        // Asking for no image leaves out the img tag entirely.
        assertFalse(html(sl, false).contains("<img"));

        // No weight: three columns and no power factor; no notes, no image, no weather.
        String bare = html(store("Bare", "", 0, ShotList.Measurement.METRIC, null), true);
        // The bare list has zero weight, empty notes and no image, so there is no power factor, no
        // notes paragraph and no img.
        assertFalse(bare.contains("Power Factor") || bare.contains("<p>") || bare.contains("<img"));
        // Missing temperature, pressure and weight each show N/A.
        assertTrue(bare.contains("<th>Temperature:</th><td>N/A&nbsp;&nbsp;&nbsp;</td></tr><tr><th>Pressure:</th><td>N/A&nbsp;&nbsp;&nbsp;</td></tr><tr><th>Bullet Weight:</th><td>N/A"));
        // Without weight only #, Velocity and Date columns remain, and the first body row is still
        // shot 3, the newest.
        assertTrue(bare.contains("<th>#</th><th>Velocity</th><th>Date</th></tr></thead><tbody><tr><td>3</td><td>1020</td><td>"));

        // The PDF made from the report carries its text and, when asked, the image.
        ByteArrayOutputStream with = new ByteArrayOutputStream();
        // The PDF is made from the styled report, not from the stripped string html() returns.
        new PDFExporter().exportHTML(new HTMLExporter(sl).export(true), with);
        // Text is read from page 1 only; the expected entries include the summary, the attributes
        // and rows for shots 3 and 1.
        String page = new PdfTextExtractor(new PdfReader(with.toByteArray())).getTextFromPage(1);
        for (String expected : new String[]{"Load, \"A\" é", "Hot day", "Number of Shots:3", "Standard Deviation:8",
                "Power Factor High:117", "Custom Attributes", "N320, fast", "3 1020 265.65 117", "1 1000 255.33 115"}) {
            // The page text is put in the failure message to show what was extracted.
            assertTrue(expected + " in " + page, page.contains(expected));
        }
        // The image marker appears only when the report included the image.
        assertTrue(with.toString("ISO-8859-1").contains("/Subtype/Image"));
        ByteArrayOutputStream without = new ByteArrayOutputStream();
        new PDFExporter().exportHTML(new HTMLExporter(sl).export(false), without);
        assertFalse(without.toString("ISO-8859-1").contains("/Subtype/Image"));
    }

    @Test
    public void severalListsInOnePreview() {
        ShotList a = store("A", "", 0, ShotList.Measurement.IMPERIAL, null);
        ShotList b = store("B", "", 0, ShotList.Measurement.IMPERIAL, null);
        // One intent carries both ids; each putExtra("format", ...) below replaces the previous
        // format on the same intent.
        Intent intent = new Intent().putExtra("shotListIds", new long[]{a.getShotListId(), b.getShotListId()});
        // Text: each list's block ends in the dashed line.
        String dashes = "--------------------------\n";
        // The text preview HTML-encodes the concatenated blocks; each list's block is followed by
        // dashes ending in \n, and the next assertion expects a CSV preview with exactly one "Shot
        // List" header cell.
        assertEquals("<html><body><pre>" + TextUtils.htmlEncode(text(a) + dashes + text(b) + dashes) + "</pre></body></html>",
                preview(intent.putExtra("format", ExportPreviewModel.FORMAT_TEXT)));
        // CSV: one header for all the lists.
        assertEquals(2, preview(intent.putExtra("format", ExportPreviewModel.FORMAT_CSV)).split("Shot List</td>", -1).length);
    }

    private static String preview(Intent intent) {
        // Builds and ends its own controller, so this class needs no After method.
        ActivityController<ExportPreviewActivity> preview = Robolectric.buildActivity(ExportPreviewActivity.class, intent).setup();
        // Reads the data last passed to the preview's WebView before the activity is destroyed.
        String html = shadowOf((WebView) preview.get().findViewById(R.id.export_preview_web_view)).getLastLoadDataWithBaseURL().data;
        preview.pause().stop().destroy();
        return html;
    }
}
