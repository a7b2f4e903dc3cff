/*
 * Checks a shot list's details screen, its timeline chart and its stats table as a user reaches
 * them from the home list of shot lists. Each test stores lists and shots straight into the
 * application's data source, then opens HomeActivity and taps a list's row, which swaps the
 * container to that list's details. The add-shots dialog, the per-shot action sheet and the menu
 * items are then driven through Robolectric shadows, and results are read back from the views and
 * from the data source. Native graphics mode lets the timeline test decode the JPEG the chart
 * share produces and check its pixels.
 */
package com.lansanex.prochrono.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.utils.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 10 and 11: a shot list's details, its timeline and its stats, reached from the home list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotListDetailsTest {

    /**
     * Taken from the application when the test instance is built; every store and check in a test
     * goes through this one source.
     */
    private final ShotListDataSource data = SharedApplication.getApplication().getDataSource();
    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        // Every test calls open, which sets controller, before teardown runs; stopping listening
        // detaches the application's listeners so they do not carry into the next test.
        controller.pause().stop().destroy();
        SharedApplication.getApplication().stopListening();
    }

    /**
     * Stores a list with bullet weight 150 and creation and update dates at epoch 0, then adds one
     * shot per velocity. Shot i is recorded at 1,000,000 × (i + 1) ms, so the velocities 1000,
     * 1010, 1020 get times of 1,000,000, 2,000,000 and 3,000,000 ms, in argument order.
     */
    private ShotList store(String name, ShotList.Measurement measurement, int... velocities) {
        ShotList list = new ShotList();
        list.setName(name);
        list.setBulletWeight(150);
        list.setMeasurement(measurement);
        list.setCreatedDate(new Date(0));
        list.setLastUpdatedDate(new Date(0));
        data.createShotList(list);
        for (int i = 0; i < velocities.length; i++) {
            Shot shot = new Shot();
            shot.setFeetPerSec(velocities[i]);
            shot.setRecordedDate(new Date(1000000L * (i + 1)));
            data.addShotToShotList(list, shot);
        }
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, taps the named list's row; returns the details' shot list. */
    private ListView open(String name) {
        // The drawer starts open, so it is closed without animation and the looper idled before
        // the list rows are read.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        idle();
        ListView lists = home.findViewById(R.id.container).findViewById(R.id.shotListView);
        // Rows are matched by their shown name; each row whose name matches is clicked, and a name
        // with no row leaves the home list showing.
        for (int i = 0; i < lists.getCount(); i++) {
            if (text(lists.getAdapter().getView(i, null, lists), R.id.shotListName).equals(name)) {
                lists.performItemClick(null, i, 0);
            }
        }
        idle();
        // The details screen reuses the shotListView id for its list of shots, so looking it up
        // again after the click finds the shot list, not the list of lists.
        return home.findViewById(R.id.container).findViewById(R.id.shotListView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The add-shots dialog's view is a single EditText; clicking the positive button with its text
     * applies the input, and idling lets the details refresh.
     */
    private void addShots(String input) {
        shadowOf(controller.get()).clickMenuItem(R.id.addShots);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Renders each shot row as "index velocity powerFactor ftlbs|" so one string equality checks
     * the order and every figure.
     */
    private static String rows(ListView shots) {
        String out = "";
        for (int i = 0; i < shots.getCount(); i++) {
            View row = shots.getAdapter().getView(i, null, shots);
            out += text(row, R.id.shotIndex) + " " + text(row, R.id.shotVelocity) + " " + text(row, R.id.shotPowerFactor) + " " + text(row, R.id.shotLbs) + "|";
        }
        return out;
    }

    /**
     * Tapping the first row opens an action sheet; the chosen sheet item then shows an
     * AlertDialog, which is returned.
     */
    private AlertDialog tapShot(ListView shots, int sheetItem) {
        shots.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(sheetItem).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Gives the drawable resource id shown in one of the large velocity digit images.
     */
    private int digit(int id) {
        return shadowOf(((ImageView) controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsAddsDeletesAndMovesShots() {
        store("Pistol", ShotList.Measurement.METRIC);
        ShotList rifle = store("Rifle", ShotList.Measurement.IMPERIAL);
        ListView shots = open("Rifle");

        // "count low high" with low = high adds exactly that velocity; the last shot shows as digits.
        addShots("1 905 905");
        // 905 is drawn across four digit places as a blank leading digit (light_) followed by 9, 0
        // and 5.
        assertEquals(Arrays.asList(R.drawable.light_, R.drawable.light9, R.drawable.light0, R.drawable.light5),
                Arrays.asList(digit(R.id.velocityDigit1), digit(R.id.velocityDigit2), digit(R.id.velocityDigit3), digit(R.id.velocityDigit4)));
        // The figures match velocity × 150 gr / 1000 cut to a whole number: 905 × 150 / 1000 =
        // 135.75, shown as 135.
        assertEquals("P. Factor: 135", text(controller.get().getWindow().getDecorView(), R.id.powerFactor));

        addShots("1000,1010,1020");
        // Unparseable input adds no shot, so only the four shots from the two earlier adds appear.
        addShots("abc");
        // The newest shot is listed first: shot 4 at 1020 gives 1020 × 150 / 1000 = 153, and shot
        // 1 at 905 gives 135.
        assertEquals("4 1020 Power Factor: 153 Ft/Lbs: 346.50|3 1010 Power Factor: 151 Ft/Lbs: 339.74|"
                + "2 1000 Power Factor: 150 Ft/Lbs: 333.04|1 905 Power Factor: 135 Ft/Lbs: 272.77|", rows(shots));

        // The only other list is metric, so the newest shot cannot move.
        assertEquals("Unable to move shot", shadowOf(tapShot(shots, R.id.shot_action_sheet_move)).getTitle());

        // Deleting the first row after confirming removes the newest shot (1020), which leaves 3.
        tapShot(shots, R.id.shot_action_sheet_delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, shots.getAdapter().getCount());

        // A second imperial list gives the move dialog exactly one target, while the metric list
        // is not offered.
        ShotList other = store("Other rifle", ShotList.Measurement.IMPERIAL);
        AlertDialog move = tapShot(shots, R.id.shot_action_sheet_move);
        assertEquals("Move shot to which Feet/Sec list?", shadowOf(move).getTitle());
        assertEquals(1, move.getListView().getCount());
        // Moving the first row now moves the 1010 shot: it disappears from this list, is stored in
        // the new list, and the original keeps 2 shots.
        shadowOf(move).clickOnItem(0);
        idle();
        assertEquals("2 1000 Power Factor: 150 Ft/Lbs: 333.04|1 905 Power Factor: 135 Ft/Lbs: 272.77|", rows(shots));
        assertEquals(1010, (int) data.getAllShotsInShotList(other)[0].getFeetPerSec());
        assertEquals(2, data.getAllShotsInShotList(rifle).length);
    }

    @Test
    public void timelineDrawsBarsAndSharesJpeg() throws Exception {
        store("Rifle", ShotList.Measurement.IMPERIAL, 1000, 1010, 1020);
        open("Rifle");
        HomeActivity home = controller.get();
        // The timeline menu item swaps the details to a chart, and the plot view must be on
        // screen.
        shadowOf(home).clickMenuItem(R.id.timeline);
        idle();
        assertTrue(home.findViewById(R.id.plot).isShown());

        shadowOf(home).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The chart is written as chrono_graph.jpg in the cache directory and shared through the
        // FileProvider content URI.
        assertEquals("content://com.lansanex.prochrono.app.fileprovider/cache/chrono_graph.jpg", uri.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = home.getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        byte[] jpeg = bytes.toByteArray();
        // A JPEG file starts with the two bytes FF D8, the start-of-image marker, which are read
        // here as one 16-bit value.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        Bitmap chart = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Three 40dp bars plus the axis strips.
        assertEquals(215, chart.getWidth());
        assertEquals(192, chart.getHeight());
        // One row low in the plot crosses the three bars: three runs of bar blue.
        int bars = 0;
        boolean inBar = false;
        for (int x = 0; x < chart.getWidth(); x++) {
            // The row sampled is 80 px above the bottom (y = 112 of 192), low enough to pass
            // through every bar. A pixel counts as bar blue when its RGB distance from (41, 128,
            // 185), summed over the channels, is under 40, which allows for JPEG error. Each
            // change from non-blue to blue starts a new bar.
            int c = chart.getPixel(x, chart.getHeight() - 80);
            boolean blue = Math.abs(Color.red(c) - 41) + Math.abs(Color.green(c) - 128) + Math.abs(Color.blue(c) - 185) < 40;
            bars += blue && !inBar ? 1 : 0;
            inBar = blue;
        }
        assertEquals(3, bars);
        // The average's label is drawn in the strip right of the plot.
        int label = 0;
        // Scans the right-most 35 px columns; any pixel with a red value under 100 counts as ink
        // from the average's label on the light background.
        for (int x = chart.getWidth() - 35; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                label += Color.red(chart.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue(label > 0);
    }

    @Test
    public void statsListEveryFigure() {
        ShotList rifle = store("Rifle", ShotList.Measurement.IMPERIAL, 1000, 1010, 1020);
        // These conditions, the notes and one attribute pair are saved with updateShotList before
        // opening, so the stats must show them.
        rifle.setTemperature("68°F");
        rifle.setBarometricPressure("29.92 inHg");
        rifle.setNotes("Cold barrel");
        rifle.setAttributes(Arrays.asList(new Pair<>("Powder", "N140")));
        data.updateShotList(rifle);
        open("Rifle");
        shadowOf(controller.get()).clickMenuItem(R.id.stats);
        idle();
        ListView stats = controller.get().findViewById(R.id.listView);
        // A LinkedHashMap keeps the rows' order, so the toString comparison checks order as well
        // as each title and value; a repeated title would keep only its last value.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < stats.getAdapter().getCount(); i++) {
            View row = stats.getAdapter().getView(i, null, stats);
            shown.put(text(row, R.id.statTitle), text(row, R.id.statValue));
        }
        // With 1000, 1010, 1020: the average is 1010, the spread is 1020 − 1000 = 20, and
        // sqrt(((−10)² + 0² + 10²) / 3) ≈ 8.16 is shown as 8. Power factors 150, 151.5 and 153
        // give the low 150, the high 153 and the average 151.5 shown as 151.
        assertEquals("{Number of Shots=3, Average of All Shots=1010 ft/s, Extreme Spread=20 ft/s, Standard Deviation=8 ft/s, "
                + "Temperature=68°F, Barometric Pressure=29.92 inHg, Bullet Weight=150.0 gr., Power Factor Average=151, "
                + "Power Factor Low=150, Power Factor High=153, Notes=Cold barrel, Powder=N140}", shown.toString());
    }
}
