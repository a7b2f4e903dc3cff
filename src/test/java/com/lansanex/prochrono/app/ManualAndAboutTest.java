/*
 * Drives three screens from HomeActivity's navigation drawer under Robolectric: the chronograph
 * manual viewer, About This App with its help manual, and the company page. Each test builds
 * HomeActivity, taps a drawer row through DrawerRows, and then reads the resulting views, dialogs,
 * started intents or clipboard contents. A test that lands on another activity takes the intent
 * HomeActivity started and builds that activity from it. The chronograph shadows in the class's
 * configuration stand in for Bluetooth, which lets the About test run discovery and copy a real
 * connection log.
 */
package com.lansanex.prochrono.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lansanex.prochrono.app.chronograph.chronographs.AutoConnectingBT2Chrono;
import com.lansanex.prochrono.app.models.ProChronoManualViewerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import stubs.chrono.ChronographStandIn;

/**
 * Jobs 21 to 23: the chronograph manuals, About This App with its help manual, and About the
 * company, each reached from HomeActivity's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChronographStandIn.ShadowAdapter.class, ChronographStandIn.ShadowDevice.class})
public class ManualAndAboutTest {

    /** Opens the manual viewer through the drawer's manual dialog, picking the dialog's item. */
    private static ProChronoManualViewerActivity openManual(int item) {
        // Every call builds its own HomeActivity, so the viewer comes only from the intent that
        // the manual dialog's chosen item starts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_MANUAL);
        // The drawer tap shows a list dialog; the latest shown AlertDialog is that dialog, and
        // clicking an item makes HomeActivity start the viewer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ProChronoManualViewerActivity.class, intent).setup().get();
    }

    // Drains the stream into one byte array and closes it, so two sources can be compared byte for
    // byte.
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // InputStream.read returns -1 at end of stream; with an 8192-byte buffer it never returns
        // 0 here, so the loop ends only at end of stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void job21_secondManualPagesShareAndClose() throws Exception {
        // Item 1 of the manual dialog opens the manual whose pages use the dlx_manual_ drawables,
        // 16 pages in all.
        ProChronoManualViewerActivity viewer = openManual(1);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(16, pager.getAdapter().getCount());
        // Page indexes start at 0, so 15 is the sixteenth and last page; jumping without animation
        // and idling the looper lets the pager lay out that page.
        pager.setCurrentItem(15, false);
        shadowOf(Looper.getMainLooper()).idle();
        boolean last = false;
        // The pager also keeps its neighbouring page as a child, so the test checks every child
        // and passes if any one of them shows dlx_manual_16.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.image);
            last |= shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.dlx_manual_16;
        }
        assertTrue(last);

        // A model built with the same prefix and the DLX manual gives the expected title and asset
        // PDF name without hard-coding either one.
        ProChronoManualViewerModel.Manual manual = new ProChronoManualViewerModel(viewer, "manual-",
                ProChronoManualViewerModel.Companion.getMANUAL_DLX()).getManual();
        shadowOf(viewer).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Share wraps a VIEW intent in a chooser, so the test unwraps EXTRA_INTENT before checking
        // the data, text and stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(manual.getTitle(), view.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.lansanex.prochrono.app.file_providers", uri.getAuthority());
        // The content URI path must end in /assets/ followed by the PDF name, which shows the
        // provider serves the file from the app's assets.
        assertTrue(uri.getPath(), uri.getPath().endsWith("/assets/" + manual.getPdf()));
        assertEquals(uri, view.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app reads the manual's PDF through the shared URI.
        assertArrayEquals(read(viewer.getAssets().open(manual.getPdf())), read(viewer.getContentResolver().openInputStream(uri)));

        // The close menu item must finish the viewer activity.
        shadowOf(viewer).clickMenuItem(R.id.close);
        assertTrue(viewer.isFinishing());
    }

    /** Opens About This App and returns its text view. */
    private static TextView openAboutApp(HomeActivity home) {
        // The drawer row puts the About This App screen into HomeActivity's own layout, so its
        // text view is found on home.
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_ABOUT_APP);
        return home.findViewById(R.id.aboutAppText);
    }

    private static String appId(TextView text) {
        String shown = text.getText().toString();
        // "App ID: " has 8 characters, so adding 8 to its index skips the label and keeps
        // everything after it as the ID.
        return shown.substring(shown.indexOf("App ID: ") + 8);
    }

    /** Taps the link on the label's first character, as LinkMovementMethod does. */
    private static void tapSpanAt(TextView text, String label) {
        // Only the span covering the label's first character is taken; the assertion fails the
        // test if that spot has no link or more than one link.
        int at = text.getText().toString().indexOf(label);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);
    }

    @Test
    public void job22_aboutAppCopiesIdAndLogAndOpensHelp() {
        ChronographStandIn.install();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AutoConnectingBT2Chrono chrono = (AutoConnectingBT2Chrono) SharedApplication.getApplication().getChronograph();
        chrono.startDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        // The discovery log lines are joined with newlines, which is the exact text the Copy
        // connection log link must place on the clipboard.
        String log = String.join("\n", chrono.discoveryLogs);
        assertTrue(log, log.contains("Found chronograph at address " + ChronographStandIn.ADDRESS));

        TextView text = openAboutApp(home);
        // The version line is followed directly by the ID label, and the ID must be non-empty.
        assertTrue(text.getText().toString().contains("App Version: 1.7.7.0\nApp ID: "));
        String id = appId(text);
        assertTrue(id, id.length() > 0);
        ClipboardManager clipboard = home.getSystemService(ClipboardManager.class);
        // Each link replaces the primary clip, so after each tap the clipboard holds only what
        // that link copied.
        tapSpanAt(text, "App ID: ");
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapSpanAt(text, "Copy connection log");
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The help menu item starts AppManualActivity, which is built from that intent and shows a
        // 5-page pager.
        shadowOf(home).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(home).getNextStartedActivity();
        AppManualActivity manual = Robolectric.buildActivity(AppManualActivity.class, help).setup().get();
        ViewPager pager = manual.findViewById(R.id.app_manual_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the fifth page; its view must contain the text "Page 5 of 5" exactly once.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> page = new ArrayList<>();
        pager.findViewsWithText(page, "Page 5 of 5", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, page.size());
        shadowOf(manual).clickMenuItem(R.id.close);
        assertTrue(manual.isFinishing());

        // A second launch shows the same, kept, App ID.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new HomeActivity has to read back the App ID that was stored earlier rather than make
        // a new one.
        assertEquals(id, appId(openAboutApp(again)));
    }

    @Test
    public void job23_aboutCompanyShowsItsHtml() {
        // The company row loads a string resource into the shared WebView as text/html, and the
        // action bar takes the matching title.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_ABOUT_COMPANY);
        WebView web = home.findViewById(R.id.contentView);
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        assertEquals(home.getString(R.string.about_company_html), data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals(home.getString(R.string.about_company_title), home.getSupportActionBar().getTitle());
    }
}
