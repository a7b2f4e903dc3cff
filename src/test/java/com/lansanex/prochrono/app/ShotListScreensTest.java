/*
 * Runs the shot list screens in HomeActivity as a user would: the first start, creating, editing,
 * sorting, deleting and duplicating lists, the drawer's settings rows and the image viewer. Each
 * test seeds lists straight into the application's data source through stored, starts HomeActivity
 * with start, and acts through menu items, dialogs, list rows and the edit-mode action bar.
 * Results are checked both on screen, through the fragment currently in the container, and in the
 * data source. Every activity controller a test opens is recorded, so teardown can destroy the
 * ones still alive, and FileProvider's static roots are cleared before each test.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lansanex.prochrono.app.AppFragments.CombinedShotListDetailsFragment;
import com.lansanex.prochrono.app.AppFragments.EditShotListFragment;
import com.lansanex.prochrono.app.AppFragments.ShotListListFragment;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.themes.AppTheme;
import com.lansanex.prochrono.app.utils.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shot list screens as a user runs them from HomeActivity: start, new, edit, sort, delete,
 * duplicate, the drawer's settings rows and the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotListScreensTest {

    /** Destroyed after each test, since the app's broadcast manager outlives the test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The HomeActivity now in use; start sets it, and the settings test resets it after the theme
     * change makes a new instance.
     */
    private HomeActivity home;

    @After
    public void destroyActivities() {
        // An activity can already be destroyed, as after a theme recreate, and destroying it a
        // second time is skipped.
        for (ActivityController<?> activity : opened) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
    }

    /** FileProvider keeps its roots in a static map, made from the first test's data directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The private static sCache field is opened by reflection and cleared, so the next
        // getUriForFile builds roots from the current test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private HomeActivity start() {
        // Each start is recorded in opened, and it replaces home, so later helpers act on the
        // newest HomeActivity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(controller);
        idle();
        return home = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShotListDataSource data() {
        return SharedApplication.getApplication().getDataSource();
    }

    private Fragment screen() {
        // Whatever fragment now fills the container; view and text look up ids inside its view, so
        // they fail if the screen has no view.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    /**
     * Reads the value shown on the right of a drawer settings row.
     */
    private String value(String key) {
        return ((TextView) DrawerRows.row(home, key).findViewById(R.id.menuValue)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(home).clickMenuItem(id);
        idle();
    }

    /**
     * Each dialog helper acts on the latest AlertDialog shown, so calls have to follow the action
     * that opened it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void item(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** The names in the list of shot lists, top to bottom. */
    private List<String> rows() {
        ListView list = view(R.id.shotListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.shotListName)).getText().toString());
        }
        return names;
    }

    /**
     * A row view is built and passed as the clicked view, since edit mode toggles the row's check
     * state rather than opening the list.
     */
    private void tapRow(int position) {
        ListView list = view(R.id.shotListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Taps an item of the edit-mode action bar; false when it is not shown. */
    private static boolean action(View v, int id) {
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) {
            v.performClick();
            idle();
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (action(((ViewGroup) v).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores an imperial list created and updated at the given time, with shots of 1000, 1001, …
     * ft/s recorded 1000 ms apart from that time.
     */
    private static ShotList stored(String name, long updated, int shots) {
        ShotList sl = new ShotList();
        sl.setName(name);
        sl.setMeasurement(ShotList.Measurement.IMPERIAL);
        sl.setCreatedDate(new Date(updated));
        sl.setLastUpdatedDate(new Date(updated));
        data().createShotList(sl);
        for (int i = 0; i < shots; i++) {
            Shot shot = new Shot();
            shot.setFeetPerSec(1000 + i);
            shot.setRecordedDate(new Date(updated + i * 1000L));
            data().addShotToShotList(sl, shot);
        }
        return sl;
    }

    /**
     * Compresses a blank ARGB_8888 bitmap of the given size at quality 90, giving real JPEG bytes
     * for image fields.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void startShowsDrawerEmptyListBannerAndPermissionPrompt() {
        start();
        // The first start opens the drawer, shows the list screen with its empty view and the
        // disconnected banner, and asks for permission in a dialog.
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(screen() instanceof ShotListListFragment);
        assertEquals(View.VISIBLE, view(R.id.shotListEmptyView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.chronoDisconnected).getVisibility());
        assertEquals("Permission Requested", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog makes the activity request permissions with request code 2.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        stored("Match 1", 1000000L, 0);
        // A list stored after start shows after idling, without restarting, and the empty view
        // hides.
        idle();
        assertEquals(View.GONE, view(R.id.shotListEmptyView).getVisibility());
        assertEquals(Arrays.asList("Match 1"), rows());
    }

    @Test
    public void newShotListFromDrawerSavesEveryFieldAndOpensIt() throws Exception {
        start();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_SHOTLIST_NEW);
        assertTrue(screen() instanceof EditShotListFragment);
        assertEquals("Untitled", text(R.id.shotListName));
        ((EditText) view(R.id.shotListName)).setText("Load A");
        ((EditText) view(R.id.bulletWeight)).setText("147.26");
        ((EditText) view(R.id.shotListNotes)).setText("cold bore");
        ((EditText) view(R.id.shotListTemperature)).setText("41° F");
        ((EditText) view(R.id.shotListBarometric)).setText("30 inHg");
        // Choosing meters makes the list's measurement METRIC.
        view(R.id.metersRadioButton).performClick();

        // Library: the picker's answer comes back to HomeActivity, which hands it to the screen.
        view(R.id.selectImageButton).performClick();
        // Item 0 of the image source dialog is the library picker, which starts an activity whose
        // result is returned below.
        item(0);
        Intent picker = shadowOf(home).getNextStartedActivity();
        File file = new File(home.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2048 × 1024 JPEG is written to the cache and handed back as a content URI, as a
            // picker would return it.
            out.write(jpeg(2048, 1024));
        }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(home, "com.lansanex.prochrono.app.fileprovider", file)));
        idle();
        assertTrue(view(R.id.viewImageButton).isEnabled());

        menu(R.id.menu_save);
        assertTrue(screen() instanceof CombinedShotListDetailsFragment);
        assertEquals("Load A", home.getSupportActionBar().getTitle());
        ShotList[] all = data().getAllShotLists();
        assertEquals(1, all.length);
        assertEquals("Load A", all[0].getName());
        assertEquals(147.3f, all[0].getBulletWeight(), 0.001f);
        assertEquals("cold bore", all[0].getNotes());
        assertEquals("41° F", all[0].getTemperature());
        assertEquals("30 inHg", all[0].getBarometricPressure());
        assertEquals(ShotList.Measurement.METRIC, all[0].getMeasurement());
        // The stored image is 1024 × 512, so the 2048 × 1024 pick was halved in each dimension
        // before saving.
        Bitmap image = BitmapFactory.decodeByteArray(all[0].getImage(), 0, all[0].getImage().length);
        assertEquals(1024, image.getWidth());
        assertEquals(512, image.getHeight());
    }

    @Test
    public void editFromDetailsMenuAndFromListEditMode() {
        stored("Alpha", 1000000L, 0);
        start();
        tapRow(0);
        // The details menu's edit opens the editor on the same list, and saving returns to the
        // details without adding a list.
        menu(R.id.edit);
        assertEquals("Edit Shot List", home.getSupportActionBar().getTitle());
        assertEquals("Alpha", text(R.id.shotListName));
        ((EditText) view(R.id.shotListName)).setText("Alpha 2");
        menu(R.id.menu_save);
        assertTrue(screen() instanceof CombinedShotListDetailsFragment);
        assertEquals(1, data().getAllShotLists().length);
        assertEquals("Alpha 2", data().getAllShotLists()[0].getName());

        // List edit mode: Edit acts only once a row is checked.
        home.onBackPressed();
        idle();
        // Enters the list's edit mode; pressing Edit while no row is checked leaves the list
        // screen showing.
        menu(R.id.menu_edit_shot_list);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_edit_shot_list));
        assertTrue(screen() instanceof ShotListListFragment);
        // In edit mode a tap checks the row, and Edit then opens the editor on it; saving from
        // there returns to the list, not the details.
        tapRow(0);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_edit_shot_list));
        assertEquals("Alpha 2", text(R.id.shotListName));
        ((EditText) view(R.id.bulletWeight)).setText("55");
        menu(R.id.menu_save);
        assertTrue(screen() instanceof ShotListListFragment);
        assertEquals(55f, data().getAllShotLists()[0].getBulletWeight(), 0f);
    }

    @Test
    public void orderByEachChoiceIsAppliedAndKept() {
        // The three lists differ in update time (3,000,000 / 1,000,000 / 2,000,000 ms), in shot
        // count (1 / 0 / 2) and in letter case, so each sort choice gives a distinct order.
        stored("bravo", 3000000L, 1);
        stored("Charlie", 1000000L, 0);
        stored("alpha", 2000000L, 2);
        start();
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("bravo", "alpha", "Charlie"),
                Arrays.asList("Charlie", "alpha", "bravo"),
                Arrays.asList("alpha", "bravo", "Charlie"),
                Arrays.asList("Charlie", "bravo", "alpha"));
        assertEquals(expected.get(0), rows());
        // The choices run in a mixed order and end on choice 2, so the last order is known for the
        // checks that follow.
        for (int choice : new int[]{2, 1, 3, 0, 2}) {
            menu(R.id.menu_sort);
            item(choice);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(expected.get(choice), rows());
        }
        menu(R.id.menu_sort);
        // The sort dialog reopens with the last choice checked; cancelling keeps it, and a fresh
        // start still lists in choice 2's order, so the choice is stored.
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        press(AlertDialog.BUTTON_NEGATIVE);
        start();
        assertEquals(expected.get(2), rows());
    }

    @Test
    public void deleteSeveralCheckedListsAfterConfirm() {
        stored("one", 3000000L, 0);
        stored("two", 2000000L, 0);
        stored("three", 1000000L, 0);
        start();
        ListView list = view(R.id.shotListView);
        // The long click enters edit mode with row 0 checked, and tapping row 2 checks it as well;
        // the rows read one, two, three, newest first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        tapRow(2);
        assertTrue(screen() instanceof ShotListListFragment);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_delete_shot_list));
        // Cancelling the confirmation deletes nothing; confirming deletes both checked lists, rows
        // 0 and 2, which leaves "two".
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, data().getAllShotLists().length);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_delete_shot_list));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("two"), rows());
        assertEquals(1, data().getAllShotLists().length);
    }

    @Test
    public void duplicateOpensFilledNewListWithoutShots() {
        ShotList original = stored("Load B", 1000000L, 3);
        // These fields are saved with updateShotList before start, so the duplicate must carry
        // them.
        original.setBulletWeight(124f);
        original.setNotes("seated long");
        original.getAttributes().add(new Pair<>("Primer", "CCI"));
        original.setImage(jpeg(8, 8));
        data().updateShotList(original);
        start();
        tapRow(0);
        menu(R.id.duplicate);
        // Confirming the duplicate prompt opens the editor already filled from the original;
        // saving creates a second list.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen() instanceof EditShotListFragment);
        assertEquals("Load B", text(R.id.shotListName));
        assertEquals("seated long", text(R.id.shotListNotes));
        assertTrue(view(R.id.viewImageButton).isEnabled());
        menu(R.id.menu_save);
        assertTrue(screen() instanceof CombinedShotListDetailsFragment);
        // Sorting by number of shots puts the copy, with 0 shots, ahead of the original with 3, so
        // index 0 is the duplicate.
        ShotList[] all = data().getAllShotListsSortedBy(ShotListDataSource.Sort.NumberOfShots);
        assertEquals(2, all.length);
        assertEquals("Load B", all[0].getName());
        assertEquals(124f, all[0].getBulletWeight(), 0f);
        assertEquals("CCI", all[0].getAttributes().get(0).second);
        assertArrayEquals(original.getImage(), all[0].getImage());
        // The copy keeps the weight, attributes and image bytes but has no shots, while the
        // original still has its 3.
        assertEquals(0, data().getAllShotsInShotList(all[0]).length);
        assertEquals(3, data().getAllShotsInShotList(original).length);
    }

    @Test
    public void settingsAppearanceVoiceDelayAndTemperatureUnits() {
        HomeActivity day = start();
        assertEquals("Day", value(NavigationDrawerFragment.NAV_APPEARANCE));
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_APPEARANCE);
        // Item 1 of the Appearance dialog is Night; choosing it sets the application theme and
        // recreates HomeActivity.
        item(1);
        assertEquals(AppTheme.Night, SharedApplication.getApplication().getTheme());
        // The screen is built again in the Night theme.
        home = (HomeActivity) opened.get(0).get();
        assertNotSame(day, home);
        assertEquals("Night", value(NavigationDrawerFragment.NAV_APPEARANCE));
        TypedValue background = new TypedValue();
        home.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // Reads the blue byte of the resolved background colour; under 0x80 shows a dark
        // background, for both the activity and the fragment's context.
        assertTrue((background.data & 0xff) < 0x80);
        screen().getView().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue((background.data & 0xff) < 0x80);

        DrawerRows.tap(home, NavigationDrawerFragment.NAV_VOICE_RESULTS);
        // Item 3 of the voice dialog is "3 s"; choosing it stores a delay of 3000 ms and shows "3
        // s" on the row.
        assertEquals("3 s", shadowOf(dialog()).getItems()[3].toString());
        item(3);
        assertEquals(3000, SharedApplication.getApplication().getVoiceDelay());
        assertEquals("3 s", value(NavigationDrawerFragment.NAV_VOICE_RESULTS));

        DrawerRows.tap(home, NavigationDrawerFragment.NAV_TEMPERATURE);
        // Item 1 of the temperature dialog turns on Celsius, which the row shows as "Metric".
        item(1);
        assertTrue(SharedApplication.getApplication().getCelsius());
        assertEquals("Metric", value(NavigationDrawerFragment.NAV_TEMPERATURE));

        // A device in dark mode themes the app itself: no Appearance row.
        RuntimeEnvironment.setQualifiers("+night");
        start();
        assertNull(DrawerRows.row(home, NavigationDrawerFragment.NAV_APPEARANCE));
    }

    @Test
    public void viewImageShowsTheListsPhoto() {
        ShotList sl = stored("Photo", 1000000L, 0);
        sl.setImage(jpeg(40, 30));
        data().updateShotList(sl);
        start();
        tapRow(0);
        menu(R.id.edit);
        // The view button starts ViewImageActivity, and the bitmap it shows must be the stored 40
        // × 30 image at its full size.
        view(R.id.viewImageButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewImageActivity> viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup();
        opened.add(viewer);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.get().findViewById(R.id.viewImage)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }
}
