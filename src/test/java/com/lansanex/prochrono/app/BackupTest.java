/*
 * Robolectric tests of backup and restore. Screen tests build activities through start, which
 * records each controller so the After method can tear it down. Rule tests call Backup directly
 * through backup and restore. Lists are seeded through the application's data source with store.
 * Backup works in the background and reports on the main thread, so waitFor alternates idling the
 * main looper with short sleeps until a flag set by a callback or a dialog state turns true.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lansanex.prochrono.app.AppFragments.ImportHelpFragment;
import com.lansanex.prochrono.app.backup.Backup;
import com.lansanex.prochrono.app.backup.BackupOptions;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.utils.Pair;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 19 (Backup Data) and 20 (import a backup) run through the app's screens, then the backup
 * rules: round trip, merge by name, overwrite, newer versions and the date forms.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** FileProvider keeps a static cache of its roots, but each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The private static field is reached by reflection; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private final List<ActivityController<?>> started = new ArrayList<>();

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so menus, views and the
        // drawer exist when the test continues.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** The app's broadcast manager outlives the test, so its screens are closed. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            // destroy runs onDestroy, which unregisters the screen's theme receiver from the
            // shared broadcast manager.
            controller.pause().stop().destroy();
        }
    }

    private ShotListDataSource data() {
        return SharedApplication.getApplication().getDataSource();
    }

    /** Stores a list with every field set and two shots. */
    private ShotList store(String name, String notes) {
        ShotList list = new ShotList();
        list.setName(name);
        list.setCreatedDate(new Date(1557000000000L));
        list.setLastUpdatedDate(new Date(1557000000000L));
        list.setBulletWeight(55.5f);
        list.setMeasurement(ShotList.Measurement.METRIC);
        list.setNotes(notes);
        list.setTemperature("21");
        list.setBarometricPressure("1013");
        list.setImage(new byte[]{1, 2, 3, (byte) 250});
        list.setAttributes(new ArrayList<>(Arrays.asList(new Pair<>("Rifle", "AR-15"), new Pair<>("Powder", "H335"))));
        // The returned list is kept, since the later shots are attached to it.
        list = data().createShotList(list);
        for (int fps : new int[]{3100, 3125}) {
            Shot shot = new Shot();
            shot.setFeetPerSec(fps);
            // Each shot is dated base plus its velocity in seconds; for 3125 that is 1557000000000
            // + 3125000 = 1557003125000, which the round trip checks later. The long factor keeps
            // the product from overflowing int.
            shot.setRecordedDate(new Date(1557000000000L + fps * 1000L));
            data().addShotToShotList(list, shot);
        }
        return list;
    }

    private ShotList named(String name) {
        for (ShotList list : data().getAllShotLists()) {
            // Returns the first list with that name; the callers use it only where names are
            // unique.
            if (list.getName().equals(name)) return list;
        }
        return null;
    }

    /** Idles the main looper until the background work of Backup is done. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of about 10 ms, roughly five seconds plus idle time. A timeout then
        // fails on the assert rather than hanging.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private File write(String name, String contents) throws Exception {
        File file = new File(SharedApplication.getApplication().getApplicationContext().getCacheDir(), name);
        Files.write(file.toPath(), contents.getBytes());
        return file;
    }

    /** The backup is written in a zone with an offset, so its dates carry one. */
    private String backup() throws Exception {
        // One-element arrays carry the callback's result out of the lambda, which can only capture
        // effectively final locals.
        String[] out = new String[1];
        Backup backup = new Backup(SharedApplication.getApplication().getApplicationContext());
        // The zone is set before createBackup runs, so the written dates carry a non-zero offset
        // and the restore path must parse one.
        backup.getDateFormat().setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        backup.createBackup(s -> {
            out[0] = s;
            return true;
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private boolean restore(String json, boolean reset) throws Exception {
        Boolean[] out = new Boolean[1];
        new Backup(SharedApplication.getApplication().getApplicationContext())
                .importBackup(Uri.fromFile(write("r.digital-link", json)), new BackupOptions(reset), ok -> {
                    out[0] = ok;
                    // The callback is a Kotlin function returning Unit, so Unit.INSTANCE has to be
                    // returned explicitly.
                    return Unit.INSTANCE;
                });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void backupDataSharesAndSavesTheJson() throws Exception {
        store("Load A", "first");
        store("Load B", "second");
        HomeActivity home = start(HomeActivity.class, null).get();
        // The host's document picker.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(picker, filter);

        DrawerRows.tap(home, NavigationDrawerFragment.NAV_BACKUP);
        // The action sheet appears only after background work, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.backup_action_sheet_share).performClick();
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the file's URI sits in that
        // inner intent's EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // Everything from "backup-" on is cut away, e.g. ".../cache/backup-1.digital-link" becomes
        // ".../cache/", so only the authority and the cache root are compared.
        assertEquals("content://com.lansanex.prochrono.app.fileprovider/cache/", uri.toString().replaceAll("backup-.*", ""));
        assertTrue(uri.getPath().endsWith(".digital-link"));
        String json;
        try (InputStream in = home.getContentResolver().openInputStream(uri)) {
            json = new String(in.readAllBytes());
        }
        JSONObject root = new JSONObject(json);
        assertEquals(1, root.getInt("version"));
        JSONArray lists = root.getJSONArray("shotLists");
        assertEquals(2, lists.length());
        for (int i = 0; i < 2; i++) {
            JSONObject list = lists.getJSONObject(i);
            assertEquals(2, list.getJSONArray("shots").length());
            // Index 1 is the second shot of store, 3125, which shows that shots keep their stored
            // order.
            assertEquals(3125, list.getJSONArray("shots").getJSONObject(1).getInt("velocity"));
            assertEquals("H335", list.getJSONArray("meta").getJSONObject(1).getString("value"));
            assertEquals("AQID+g==", list.getString("image"));
        }

        DrawerRows.tap(home, NavigationDrawerFragment.NAV_BACKUP);
        // Waits for a new sheet, because the first sheet remains the latest dialog until the
        // second one appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_action_sheet_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith(".digital-link"));
        File saved = new File(home.getCacheDir(), "saved.digital-link");
        // The result points at a file in the cache, as if the user had chosen it in the picker.
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        waitFor(() -> saved.length() > 0);
        // Both texts are cut from the opening brace to the first "[", which removes the keys
        // written ahead of the shotLists array; only the array onward is compared.
        String savedJson = new String(Files.readAllBytes(saved.toPath()));
        // The same lists; only the backup's own date may differ.
        assertEquals(json.replaceAll("^\\{[^\\[]*", ""), savedJson.replaceAll("^\\{[^\\[]*", ""));
    }

    @Test
    public void openingABackupFileImportsIt() throws Exception {
        store("Load A", "old notes");
        // Merging by name: the file holds Load A and Load B, so Load A is replaced, Load B is
        // added and Load C stays, giving the 3 lists asserted below.
        store("Load C", "kept");
        ActivityController<HomeActivity> homeController = start(HomeActivity.class, null);
        HomeActivity home = homeController.get();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_IMPORT);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment help = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(help instanceof ImportHelpFragment);
        assertTrue(((TextView) help.getView().findViewById(R.id.importHelpText)).getText().toString().contains(".digital-link"));
        // Pausing home models the importer covering it; the later resume checks that the list
        // reloads.
        homeController.pause();

        // The dates use the Z, +02:00 and -05:00 forms, so one file exercises all three offset
        // cases.
        File file = write("shared.digital-link", "{\"version\":1,\"createdDate\":\"2019-05-04T10:20:30-05:00\",\"shotLists\":["
                + "{\"name\":\"Load A\",\"createdDate\":\"2019-05-04T10:20:30Z\",\"lastUpdateDate\":\"2019-05-04T10:20:30+02:00\",\"measurement\":\"f\",\"notes\":\"new notes\",\"shots\":[{\"velocity\":2900,\"date\":\"2019-05-04T10:20:30Z\"}]},"
                + "{\"name\":\"Load B\",\"createdDate\":\"2019-05-04T10:20:30Z\",\"lastUpdateDate\":\"2019-05-04T10:20:30Z\",\"measurement\":\"m\",\"shots\":[]}]}");
        // Shared to the app through the FileProvider; the manifest's VIEW filters take it by its
        // name and by the backup MIME types.
        Uri uri = FileProvider.getUriForFile(home, "com.lansanex.prochrono.app.fileprovider", file);
        // The first intent has only a generic type, so it must match on the file name; the second
        // has no such name and must match on the type.
        for (Intent view : new Intent[]{new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail/attachment/7"), "application/x-digital-link-backup")}) {
            ResolveInfo info = home.getPackageManager().resolveActivity(view, 0);
            assertEquals(ImportBackupActivity.class.getName(), info.activityInfo.name);
        }
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream")
                .setClass(home, ImportBackupActivity.class);
        ImportBackupActivity importer = start(ImportBackupActivity.class, open).get();
        importer.findViewById(R.id.import_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.import_action_sheet_merge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Progress closing marks the end of the background import.
        waitFor(() -> !progress.isShowing());
        assertEquals(HomeActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, data().getAllShotLists().length);
        // Merged fields come from the file even when they are empty there: "new notes",
        // measurement "f" as IMPERIAL, no attributes and one shot. Temperature is absent from the
        // file, and the old "21" survives.
        ShotList merged = named("Load A");
        assertEquals("new notes", merged.getNotes());
        assertEquals("21", merged.getTemperature());
        assertEquals(ShotList.Measurement.IMPERIAL, merged.getMeasurement());
        assertEquals(0, merged.getAttributes().size());
        assertEquals(1, data().getAllShotsInShotList(merged).length);
        assertEquals(ShotList.Measurement.METRIC, named("Load B").getMeasurement());
        homeController.resume();
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the home list shows all three lists, including the imported Load B.
        assertEquals(3, ((ListView) home.findViewById(R.id.shotListView)).getAdapter().getCount());

        // A file that is not a backup.
        open.setData(Uri.fromFile(write("notes.digital-link", "my shot notes")));
        importer = start(ImportBackupActivity.class, open).get();
        importer.findViewById(R.id.import_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_action_sheet_merge).performClick();
        // ProgressDialog is itself an AlertDialog, so it is skipped while waiting for the error
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Error Importing Backup", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(importer).getNextStartedActivity());
        // Still 3 lists: a failed import adds or replaces nothing.
        assertEquals(3, data().getAllShotLists().length);
    }

    @Test
    public void roundTripKeepsEveryField() throws Exception {
        ShotList before = store("Load A", "notes");
        String json = backup();
        // The list is deleted before restoring, so the merge has nothing to match and creates the
        // list afresh from the JSON.
        data().deleteShotList(before);
        assertTrue(restore(json, false));
        ShotList after = named("Load A");
        assertEquals(before.getCreatedDate(), after.getCreatedDate());
        assertEquals(before.getLastUpdatedDate(), after.getLastUpdatedDate());
        assertEquals(55.5f, after.getBulletWeight(), 0);
        assertEquals(ShotList.Measurement.METRIC, after.getMeasurement());
        assertEquals("notes", after.getNotes());
        assertEquals("21", after.getTemperature());
        assertEquals("1013", after.getBarometricPressure());
        assertArrayEquals(before.getImage(), after.getImage());
        assertEquals("Powder", after.getAttributes().get(1).first);
        assertEquals("H335", after.getAttributes().get(1).second);
        Shot[] shots = data().getAllShotsInShotList(after);
        assertEquals(2, shots.length);
        assertEquals(3125, (int) shots[1].getFeetPerSec());
        // 1557000000000 + 3125 s gives 1557003125000, which shows the date survived the trip
        // through an offset zone.
        assertEquals(new Date(1557003125000L), shots[1].getRecordedDate());
    }

    @Test
    public void overwriteReplacesEveryListAndNewerVersionsImportNothing() throws Exception {
        store("Load A", "a");
        String json = backup();
        store("Load B", "b");
        store("Load A", "a again");
        // Renaming the list to Load Z makes any import visible. The list count stays 3 and no Load
        // Z appears, even though restore reports true with the reset flag.
        String newer = json.replace("\"version\":1", "\"version\":2").replace("Load A", "Load Z");
        assertTrue(restore(newer, true));
        assertEquals(3, data().getAllShotLists().length);

        // Overwrite through the import screen asks first.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("b.digital-link", json)));
        ImportBackupActivity importer = start(ImportBackupActivity.class, open.setClass(
                SharedApplication.getApplication().getApplicationContext(), ImportBackupActivity.class)).get();
        importer.findViewById(R.id.import_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_action_sheet_overwrite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Overwrite Data", shadowOf(ask).getTitle());
        // Until the question is confirmed, all three lists remain.
        assertEquals(3, data().getAllShotLists().length);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ShotList[] lists = data().getAllShotLists();
        // Overwrite leaves only the backup's one list, removing Load B and the second Load A as
        // well.
        assertEquals(1, lists.length);
        assertEquals("a", lists[0].getNotes());
        assertEquals(2, data().getAllShotsInShotList(lists[0]).length);
    }

    @Test
    public void parsesTheRfc3339Forms() {
        Backup backup = new Backup(SharedApplication.getApplication().getApplicationContext());
        // A -05:00 time is 5 hours behind UTC, so the instant is utc + 18000000 ms; +02:00 gives
        // utc - 7200000 ms. The six-digit fraction forms must parse to the same instants.
        long utc = 1556965230000L; // 2019-05-04T10:20:30Z
        assertEquals(utc, backup.parseRFC3339Date("2019-05-04T10:20:30Z").getTime());
        assertEquals(utc, backup.parseRFC3339Date("2019-05-04T10:20:30.000000Z").getTime());
        assertEquals(utc + 5 * 3600000L, backup.parseRFC3339Date("2019-05-04T10:20:30-05:00").getTime());
        assertEquals(utc - 2 * 3600000L, backup.parseRFC3339Date("2019-05-04T10:20:30+02:00").getTime());
        assertEquals(utc - 2 * 3600000L, backup.parseRFC3339Date("2019-05-04T10:20:30.000000+02:00").getTime());
    }
}
