package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shot list screens as a user runs them from HomeActivity: start, new, edit, sort, delete,
 * duplicate, the settings rows of the drawer and the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotListScreensTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShotListDataSource data() {
        return SharedApplication.getApplication().getDataSource();
    }

    /** Activities started here; destroyed after each test, since the broadcast manager outlives it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<?> activity : opened) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
    }

    private HomeActivity home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(home);
        idle();
        return home.get();
    }

    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer row with the given title; returns false when there is none. */
    private static boolean drawer(HomeActivity home, String title) {
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                list.performItemClick(row, i, 0);
                idle();
                return true;
            }
        }
        return false;
    }

    private static String drawerValue(HomeActivity home, String title) {
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.menuValue)).getText().toString();
            }
        }
        return null;
    }

    private static void menu(HomeActivity home, int id) {
        shadowOf(home).clickMenuItem(id);
        idle();
    }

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

    /** The rows' names of the list of shot lists, top to bottom. */
    private static List<String> rows(HomeActivity home) {
        ListView list = screen(home).getView().findViewById(R.id.shotListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.shotListName)).getText().toString());
        }
        return names;
    }

    private static void tapRow(HomeActivity home, int position) {
        ListView list = screen(home).getView().findViewById(R.id.shotListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Taps an item of the edit-mode action bar. */
    private static boolean action(View v, int id) {
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) {
            v.performClick();
            idle();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (action(((ViewGroup) v).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static EditText field(HomeActivity home, int id) {
        return screen(home).getView().findViewById(id);
    }

    private static ShotList stored(String name, long updated, int shots) {
        ShotList sl = new ShotList();
        sl.setName(name);
        sl.setMeasurement(ShotList.Measurement.IMPERIAL);
        sl.setCreatedDate(new Date(updated));
        sl.setLastUpdatedDate(new Date(updated));
        sl.setTemperature("70° F");
        sl.setBarometricPressure("29 inHg");
        sl.setNotes("");
        data().createShotList(sl);
        for (int i = 0; i < shots; i++) {
            Shot shot = new Shot();
            shot.setFeetPerSec(1000 + i);
            shot.setRecordedDate(new Date(updated + i * 1000L));
            data().addShotToShotList(sl, shot);
        }
        return sl;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void startShowsDrawerEmptyListBannerAndPermissionPrompt() {
        HomeActivity home = home();
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("Disconnected", drawerValue(home, "Digital Link"));
        assertTrue(screen(home) instanceof ShotListListFragment);
        assertEquals(View.VISIBLE, screen(home).getView().findViewById(R.id.shotListEmptyView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.chronoDisconnected).getVisibility());
        assertEquals("Permission Requested", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        stored("Match 1", 1000000L, 0);
        idle();
        assertEquals(View.GONE, screen(home).getView().findViewById(R.id.shotListEmptyView).getVisibility());
        assertEquals(Arrays.asList("Match 1"), rows(home));
    }

    @Test
    public void newShotListFromDrawerSavesEveryFieldAndOpensIt() throws Exception {
        HomeActivity home = home();
        assertTrue(drawer(home, "New"));
        assertTrue(screen(home) instanceof EditShotListFragment);
        assertEquals("Untitled", field(home, R.id.shotListName).getText().toString());
        field(home, R.id.shotListName).setText("Load A");
        field(home, R.id.bulletWeight).setText("147.26");
        field(home, R.id.shotListNotes).setText("cold bore");
        field(home, R.id.shotListTemperature).setText("41° F");
        field(home, R.id.shotListBarometric).setText("30 inHg");
        screen(home).getView().findViewById(R.id.metersRadioButton).performClick();
        screen(home).getView().findViewById(R.id.addAttributeButton).performClick();
        idle();
        ListView attributes = screen(home).getView().findViewById(R.id.attributeList);
        View row = attributes.getAdapter().getView(0, null, attributes);
        ((EditText) row.findViewById(R.id.attributeName)).setText("Powder");
        ((EditText) row.findViewById(R.id.attributeValue)).setText("N140");

        // Library: the picker's answer comes back to HomeActivity, which hands it to the screen.
        screen(home).getView().findViewById(R.id.selectImageButton).performClick();
        item(0);
        Intent picker = shadowOf(home).getNextStartedActivity();
        File file = new File(home.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(2048, 1024));
        }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(home, "com.lansanex.prochrono.app.fileprovider", file)));
        idle();
        assertTrue(screen(home).getView().findViewById(R.id.viewImageButton).isEnabled());

        menu(home, R.id.menu_save);
        assertTrue(screen(home) instanceof CombinedShotListDetailsFragment);
        assertEquals("Load A", home.getSupportActionBar().getTitle());
        ShotList[] all = data().getAllShotLists();
        assertEquals(1, all.length);
        ShotList sl = all[0];
        assertEquals("Load A", sl.getName());
        assertEquals(147.3f, sl.getBulletWeight(), 0.001f);
        assertEquals("cold bore", sl.getNotes());
        assertEquals("41° F", sl.getTemperature());
        assertEquals("30 inHg", sl.getBarometricPressure());
        assertEquals(ShotList.Measurement.METRIC, sl.getMeasurement());
        assertEquals("Powder", sl.getAttributes().get(0).first);
        assertEquals("N140", sl.getAttributes().get(0).second);
        Bitmap image = android.graphics.BitmapFactory.decodeByteArray(sl.getImage(), 0, sl.getImage().length);
        assertEquals(1024, image.getWidth());
        assertEquals(512, image.getHeight());

        // The list menu's New opens the same screen.
        home.onBackPressed();
        idle();
        menu(home, R.id.menu_new_shot_list);
        assertTrue(screen(home) instanceof EditShotListFragment);
    }

    @Test
    public void editFromDetailsMenuAndFromListEditMode() {
        stored("Alpha", 1000000L, 0);
        HomeActivity home = home();
        tapRow(home, 0);
        menu(home, R.id.edit);
        assertEquals("Edit Shot List", home.getSupportActionBar().getTitle());
        assertEquals("Alpha", field(home, R.id.shotListName).getText().toString());
        field(home, R.id.shotListName).setText("Alpha 2");
        menu(home, R.id.menu_save);
        assertTrue(screen(home) instanceof CombinedShotListDetailsFragment);
        assertEquals("Alpha 2", data().getAllShotLists()[0].getName());
        assertEquals(1, data().getAllShotLists().length);

        // List edit mode: Edit is offered only with exactly one row checked.
        home.onBackPressed();
        idle();
        menu(home, R.id.menu_edit_shot_list);
        View decor = home.getWindow().getDecorView();
        assertTrue(action(decor, R.id.menu_edit_shot_list));
        assertTrue(screen(home) instanceof ShotListListFragment);
        tapRow(home, 0);
        assertTrue(action(decor, R.id.menu_edit_shot_list));
        assertTrue(screen(home) instanceof EditShotListFragment);
        field(home, R.id.bulletWeight).setText("55");
        menu(home, R.id.menu_save);
        assertTrue(screen(home) instanceof ShotListListFragment);
        assertEquals(55f, data().getAllShotLists()[0].getBulletWeight(), 0f);
    }

    @Test
    public void orderByEachChoiceIsAppliedAndKept() {
        stored("bravo", 3000000L, 1);
        stored("Charlie", 1000000L, 0);
        stored("alpha", 2000000L, 2);
        HomeActivity home = home();
        assertEquals(Arrays.asList("bravo", "alpha", "Charlie"), rows(home));
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("bravo", "alpha", "Charlie"),
                Arrays.asList("Charlie", "alpha", "bravo"),
                Arrays.asList("alpha", "bravo", "Charlie"),
                Arrays.asList("Charlie", "bravo", "alpha"));
        for (int choice : new int[]{2, 1, 3, 0, 2}) {
            menu(home, R.id.menu_sort);
            item(choice);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(expected.get(choice), rows(home));
        }
        menu(home, R.id.menu_sort);
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(expected.get(2), rows(home()));
    }

    @Test
    public void deleteSeveralCheckedListsAfterConfirm() {
        stored("one", 3000000L, 0);
        stored("two", 2000000L, 0);
        stored("three", 1000000L, 0);
        HomeActivity home = home();
        ListView list = screen(home).getView().findViewById(R.id.shotListView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        tapRow(home, 2);
        assertTrue(screen(home) instanceof ShotListListFragment);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_delete_shot_list));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, data().getAllShotLists().length);
        assertTrue(action(home.getWindow().getDecorView(), R.id.menu_delete_shot_list));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("two"), rows(home));
        assertEquals(1, data().getAllShotLists().length);
    }

    @Test
    public void duplicateOpensFilledNewListWithoutShots() {
        ShotList original = stored("Load B", 1000000L, 3);
        original.setBulletWeight(124f);
        original.setNotes("seated long");
        original.getAttributes().add(new Pair<>("Primer", "CCI"));
        original.setImage(jpeg(8, 8));
        data().updateShotList(original);
        HomeActivity home = home();
        tapRow(home, 0);
        menu(home, R.id.duplicate);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home) instanceof EditShotListFragment);
        assertEquals("Load B", field(home, R.id.shotListName).getText().toString());
        assertEquals("seated long", field(home, R.id.shotListNotes).getText().toString());
        assertTrue(screen(home).getView().findViewById(R.id.viewImageButton).isEnabled());
        menu(home, R.id.menu_save);
        assertTrue(screen(home) instanceof CombinedShotListDetailsFragment);
        ShotList[] all = data().getAllShotListsSortedBy(ShotListDataSource.Sort.NumberOfShots);
        assertEquals(2, all.length);
        assertNotEquals(original.getShotListId(), all[0].getShotListId());
        assertEquals("Load B", all[0].getName());
        assertEquals(124f, all[0].getBulletWeight(), 0f);
        assertEquals("CCI", all[0].getAttributes().get(0).second);
        assertArrayEquals(original.getImage(), all[0].getImage());
        assertEquals(0, data().getAllShotsInShotList(all[0]).length);
        assertEquals(3, data().getAllShotsInShotList(original).length);
    }

    @Test
    public void settingsAppearanceVoiceDelayAndTemperatureUnits() {
        HomeActivity home = home();
        assertEquals("Day", drawerValue(home, "Appearance"));
        assertTrue(drawer(home, "Appearance"));
        item(1);
        assertEquals(AppTheme.Night, SharedApplication.getApplication().getTheme());
        // The screen is built again in the Night theme.
        assertNotSame(home, opened.get(0).get());
        home = (HomeActivity) opened.get(0).get();
        assertEquals("Night", drawerValue(home, "Appearance"));
        TypedValue background = new TypedValue();
        home.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue((background.data & 0xff) < 0x80);
        screen(home).getView().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue((background.data & 0xff) < 0x80);

        assertTrue(drawer(home, "Voice Results"));
        assertEquals("3 s", shadowOf(dialog()).getItems()[3].toString());
        item(3);
        assertEquals(3000, SharedApplication.getApplication().getVoiceDelay());
        assertEquals("3 s", drawerValue(home, "Voice Results"));

        assertTrue(drawer(home, "Temperature Units"));
        item(1);
        assertTrue(SharedApplication.getApplication().getCelsius());
        assertEquals("Metric", drawerValue(home, "Temperature Units"));

        // A device in dark mode themes the app itself: no Appearance row.
        RuntimeEnvironment.setQualifiers("+night");
        assertFalse(drawer(home(), "Appearance"));
    }

    @Test
    public void viewImageShowsTheListsPhoto() {
        ShotList sl = stored("Photo", 1000000L, 0);
        sl.setImage(jpeg(40, 30));
        data().updateShotList(sl);
        HomeActivity home = home();
        tapRow(home, 0);
        menu(home, R.id.edit);
        screen(home).getView().findViewById(R.id.viewImageButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewImageActivity> controller = Robolectric.buildActivity(ViewImageActivity.class, intent).setup();
        opened.add(controller);
        ViewImageActivity viewer = controller.get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.viewImage)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }
}
