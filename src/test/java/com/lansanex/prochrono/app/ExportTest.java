/*
 * Runs the export flows end to end under Robolectric. Lists are stored directly through the data
 * source, HomeActivity is started, and menu clicks lead to a format dialog. The preview activity
 * that the chosen format records is then started by the test from that intent. Every controller
 * goes into started, so the After method tears all of them down. Preview HTML is read from the
 * WebView's last loadDataWithBaseURL call. Share is checked by reading the chooser's FileProvider
 * Uri back through the content resolver. Save is answered by a document picker registered in the
 * shadow package manager, with background completion awaited by bounded idle-and-sleep loops.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import kotlinx.coroutines.Deferred;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 13: exporting one list from its details and several from the home list's Share,
 * through the preview screen, its options, Save and Share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Every controller made by start, home and previews alike, in start order; destroyActivities
     * walks this list.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** FileProvider keeps a static cache of its roots, but each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static map; clearing it makes FileProvider resolve its
        // roots again, so share Uris point into this test's cache directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The app's receivers and timers outlive the test, so its screens are closed. */
    @After
    public void destroyActivities() {
        // Each started activity goes through pause, stop and destroy in lifecycle order, whatever
        // order the test finished in.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The controller is added to started before idling, so teardown still covers it if a later
     * step fails; the idle runs work the activity posted while being created.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** A stored list with a photo and the given velocities, one a second from time. */
    private static ShotList store(String name, long time, int... velocities) {
        // Notes are empty, weight is 115 and units are imperial, with created and updated dates
        // both set to time.
        ShotList sl = new ShotList();
        sl.setName(name);
        sl.setNotes("");
        sl.setBulletWeight(115);
        sl.setMeasurement(ShotList.Measurement.IMPERIAL);
        sl.setCreatedDate(new Date(time));
        sl.setLastUpdatedDate(new Date(time));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed to JPEG gives each stored list a photo for the PDF and image
        // checks.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        sl.setImage(jpeg.toByteArray());
        SharedApplication.getApplication().getDataSource().createShotList(sl);
        for (int v : velocities) {
            Shot shot = new Shot();
            shot.setFeetPerSec(v);
            // time is advanced before use, so with time 1_600_000_000_000 and velocities 1000,
            // 1010, 1020 the shots are dated 1, 2 and 3 s after creation.
            shot.setRecordedDate(new Date(time += 1000));
            SharedApplication.getApplication().getDataSource().addShotToShotList(sl, shot);
        }
        return sl;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String preview(Activity preview) {
        // Returns the data string the preview last handed to its WebView through
        // loadDataWithBaseURL.
        return shadowOf((WebView) preview.findViewById(R.id.export_preview_web_view)).getLastLoadDataWithBaseURL().data;
    }

    private static void click(Activity activity, int itemId) {
        // Calls onOptionsItemSelected directly with the item taken from the shadow's options menu,
        // then idles.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        idle();
    }

    /** Picks a format in the latest export dialog and opens the preview it starts. */
    private ExportPreviewActivity pick(Activity from, int format) {
        // format is the dialog item index, used here as 0 text, 1 CSV and 2 PDF; the recorded
        // intent must name ExportPreviewActivity and is then started as its own controller.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ExportPreviewActivity.class.getName(), next.getComponent().getClassName());
        return start(ExportPreviewActivity.class, next);
    }

    /** Share: checks the chooser's intent; returns the bytes its FileProvider URI serves. */
    private static byte[] share(Activity preview, String type, String uri) throws Exception {
        // The chooser wraps the real intent in EXTRA_INTENT; its MIME type is checked, and uri is
        // the file name expected under the provider's cache path, such as range_day.txt.
        click(preview, R.id.export_preview_share);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lansanex.prochrono.app.fileprovider/cache/" + uri, stream.toString());
        // Reading the Uri through the content resolver returns the bytes actually exported, which
        // callers parse as text or PDF.
        try (InputStream in = preview.getContentResolver().openInputStream(stream)) {
            return in.readAllBytes();
        }
    }

    /**
     * Stores one list, opens its details from row 0 of the home list, then exports it as text, CSV
     * and PDF through the details menu's Share.
     */
    @Test
    public void exportOneListFromDetails() throws Exception {
        store("Range Day", 1_600_000_000_000L, 1000, 1010, 1020);
        HomeActivity home = start(HomeActivity.class, null);
        ((ListView) home.findViewById(R.id.shotListView)).performItemClick(null, 0, 0);
        idle();

        // Text Summary: the preview, then Share through the FileProvider.
        shadowOf(home).clickMenuItem(R.id.share);
        ExportPreviewActivity text = pick(home, 0);
        assertEquals("Range Day", text.getTitle());
        // The text summary uses CRLF line ends and is wrapped in a pre element for the preview.
        assertTrue(preview(text).startsWith("<html><body><pre>Name: Range Day\r\nShots: 3\r\n"));
        Menu menu = shadowOf(text).getOptionsMenu();
        // Text export shows neither the CSV extras option nor Include Image.
        assertFalse(menu.findItem(R.id.export_preview_csv_extras).isVisible() || menu.findItem(R.id.export_preview_include_image).isVisible());
        assertTrue(new String(share(text, "text/plain", "range_day.txt")).startsWith("Name: Range Day\r\n"));

        // CSV File: each option regenerates the preview and is kept.
        shadowOf(home).clickMenuItem(R.id.share);
        ExportPreviewActivity csv = pick(home, 1);
        assertTrue(preview(csv).startsWith("<html><body><table><tr><td nowrap>Shot List</td>"));
        // Turning on extras replaces the "Shot List" header cell with a Name summary line first;
        // transpose then lays shots across as Shot 1, Shot 2.
        click(csv, R.id.export_preview_csv_extras);
        assertTrue(preview(csv).startsWith("<html><body><table><tr><td nowrap>Name</td><td nowrap>Range Day</td>"));
        click(csv, R.id.export_preview_csv_transpose);
        assertTrue(preview(csv).contains("<td nowrap>Shot 1</td><td nowrap>Shot 2</td>"));

        // Save: the system document picker (the host's part) answers with a file to write.
        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        // The filter accepts ACTION_CREATE_DOCUMENT with DEFAULT and OPENABLE categories and any
        // MIME type, so the save intent resolves to this picker.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(picker, filter);
        // A cancelled picker writes nothing and its save still ends, as does one whose write fails
        // (its stream is closed); the next Save writes the file and says so.
        Deferred<Void> cancelled = csv.saveFileAsync("a.csv", "application/csv", new byte[]{1});
        idle();
        shadowOf(csv).receiveResult(shadowOf(csv).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(cancelled.isCompleted());
        assertNull(ShadowToast.getTextOfLatestToast());
        Uri full = Uri.parse("content://documents/full.csv");
        // A one-element array lets the anonymous stream record that close() was called; its write
        // always throws IOException.
        boolean[] closed = {false};
        shadowOf(csv.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        Deferred<Void> failed = csv.saveFileAsync("b.csv", "application/csv", new byte[]{1});
        idle();
        shadowOf(csv).receiveResult(shadowOf(csv).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(full));
        // Waits at most 500 rounds of idle plus 10 ms for the failing save to complete, since
        // idling alone may not finish it.
        for (int i = 0; i < 500 && !failed.isCompleted(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The failure surfaces as the Deferred's IOException, the stream was closed, and no "File
        // saved" toast appeared.
        assertTrue(failed.getCompletionExceptionOrNull() instanceof IOException && closed[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        // A real Save from the menu: its create-document intent proposes range_day.csv, from the
        // list name "Range Day", with type application/csv.
        click(csv, R.id.export_preview_save);
        Intent create = shadowOf(csv).getNextStartedActivity();
        assertEquals("range_day.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/csv", create.getType());
        File saved = new File(csv.getFilesDir(), "saved.csv");
        // Answering with a file Uri in the app's files directory lets the test read back exactly
        // what was written.
        shadowOf(csv).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        String savedCsv = new String(Files.readAllBytes(saved.toPath()));
        // Both options are still on: summary lines ending in \n come first, then after a blank
        // line the transposed shots with \r\n row ends.
        assertTrue(savedCsv.startsWith("Name,Range Day\n") && savedCsv.contains("\nBullet Weight,115.0\n\nShot 1,Shot 2,Shot 3\r\n1000,1010,1020\r\n"));

        // The next CSV export starts with both options as left.
        shadowOf(home).clickMenuItem(R.id.share);
        // A fresh CSV preview starts with extras and transpose already on, so both options persist
        // between exports.
        ExportPreviewActivity again = pick(home, 1);
        assertTrue(preview(again).startsWith("<html><body><table><tr><td nowrap>Name</td>"));
        assertTrue(preview(again).contains("<td nowrap>Shot 1</td>"));

        // Full Summary (PDF): the photo is in by default; Include Image leaves it out, and is kept.
        shadowOf(home).clickMenuItem(R.id.share);
        // For PDF, the CSV options are hidden and Include Image is shown and checked by default.
        ExportPreviewActivity pdf = pick(home, 2);
        Menu pdfMenu = shadowOf(pdf).getOptionsMenu();
        assertFalse(pdfMenu.findItem(R.id.export_preview_csv_extras).isVisible());
        assertTrue(pdfMenu.findItem(R.id.export_preview_include_image).isVisible() && pdfMenu.findItem(R.id.export_preview_include_image).isChecked());
        assertTrue(preview(pdf).contains("<img"));
        byte[] pdfBytes = share(pdf, "application/pdf", "range_day.pdf");
        assertTrue(new PdfTextExtractor(new PdfReader(pdfBytes)).getTextFromPage(1).contains("Range Day"));
        // The raw bytes are read as ISO-8859-1 so the /Subtype/Image marker of an embedded image
        // can be found by string search.
        assertTrue(new String(pdfBytes, "ISO-8859-1").contains("/Subtype/Image"));
        // Unchecking Include Image drops the img tag from the preview and stores false in
        // SharedApplication's include-image setting.
        click(pdf, R.id.export_preview_include_image);
        assertFalse(preview(pdf).contains("<img"));
        assertFalse(SharedApplication.getApplication().getIncludeImage());
    }

    /**
     * Stores an older and a newer list and exports them through the home screen's multi-list Share
     * selection dialog.
     */
    @Test
    public void shareSeveralListsFromHome() throws Exception {
        store("Older", 1_600_000_000_000L, 900, 910);
        store("Newer", 1_700_000_000_000L, 1000);
        HomeActivity home = start(HomeActivity.class, null);

        // Cancel closes the dialog and no format is asked.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View select = openSelect(home);
        select.findViewById(R.id.action_cancel).performClick();
        idle();
        // Cancel removes the dialog fragment tagged ShotListDialog.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ShotListDialog"));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Every list starts selected; Deselect All, then rows toggle one by one.
        select = openSelect(home);
        Button all = select.findViewById(R.id.select_all);
        ListView rows = select.findViewById(R.id.shotlistListView);
        // All lists start selected, hence Deselect All; after deselecting, tapping rows 0 and 1
        // selects both and flips the label back, and tapping row 1 again leaves one selected.
        assertEquals("Deselect All", all.getText().toString());
        all.performClick();
        assertEquals("Select All", all.getText().toString());
        rows.getAdapter().getView(0, null, rows).performClick();
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals("Deselect All", all.getText().toString());
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals("Select All", all.getText().toString());
        // OK with only row 0 selected titles the format dialog "Export 1 Shot List"; the text
        // preview then holds only Newer, so row 0 is the newer list.
        select.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("Export 1 Shot List", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ExportPreviewActivity one = pick(home, 0);
        assertTrue(preview(one).contains("Name: Newer") && !preview(one).contains("Older"));

        // Deselect All, Select All: both lists, newest first, in one PDF.
        select = openSelect(home);
        // Two taps on the same button: Deselect All, then Select All, leaving both lists selected.
        select.findViewById(R.id.select_all).performClick();
        select.findViewById(R.id.select_all).performClick();
        select.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("Export 2 Shot Lists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ExportPreviewActivity both = pick(home, 2);
        // Newer's heading exists and comes before Older's, so lists are ordered newest first.
        int newerAt = preview(both).indexOf(">Newer</h1>");
        assertTrue(newerAt > 0 && newerAt < preview(both).indexOf(">Older</h1>"));
        // The shared PDF is named after the first, newest list.
        String pdf = new PdfTextExtractor(new PdfReader(share(both, "application/pdf", "newer.pdf"))).getTextFromPage(1);
        // 910 is only among Older's shots, so its data is in the page along with both names.
        assertTrue(pdf, pdf.contains("Newer") && pdf.contains("Older") && pdf.contains("910"));
    }

    /**
     * Opens the selection dialog from the share-lists menu item and returns the view of the
     * DialogFragment found by its tag.
     */
    private static View openSelect(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_share_shotlists);
        idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ShotListDialog")).getView();
    }
}
