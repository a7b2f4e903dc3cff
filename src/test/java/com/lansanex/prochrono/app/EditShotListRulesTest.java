/*
 * Drives the list-edit screen inside HomeActivity under Robolectric. Each test opens the New
 * screen from the options menu, then works on views of whatever fragment currently sits in
 * R.id.container. It checks dialogs, visibility and what the data source holds afterwards. Every
 * menu click and view tap is followed by idling the main looper, so posted fragment swaps and
 * dialogs exist before the next lookup. start clears FileProvider's root cache before building the
 * activity, and destroy ends the activity after each test.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lansanex.prochrono.app.AppFragments.EditShotListFragment;
import com.lansanex.prochrono.app.AppFragments.ShotListListFragment;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.models.EditShotListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen's rules on the New screen of the list menu: blank name error, Cancel with and
 * without changes, meters warning, custom attributes, camera photo and clear.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditShotListRulesTest {

    /**
     * The lifecycle controller kept so destroy can run pause, stop and destroy in order; home is
     * its activity, which every helper reads.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** FileProvider keeps its roots in a static map, made from the first test's data directory. */
    @Before
    public void start() throws Exception {
        // The cache field is private and static, so reflection is needed; emptying the map makes
        // FileProvider resolve its roots again against this test's directories, which the camera
        // test's EXTRA_OUTPUT Uri depends on.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() takes the activity through create, start and resume, so its menu and fragments
        // exist before the first click.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void destroy() {
        // Teardown follows lifecycle order so the activity's stop and destroy callbacks run before
        // the next test builds a new one.
        controller.pause().stop().destroy();
    }

    /**
     * Goes through the shadow's menu click, then idles so the fragment change or dialog it
     * triggers is in place for the next view() or dialog() call.
     */
    private void click(int menuItem) {
        shadowOf(home).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the current container fragment's view, so after a screen change the same id
     * resolves in the new screen; the generic return type lets callers assign straight to EditText
     * or ListView.
     */
    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * performClick runs the listener at once; the idle afterwards runs anything it posted, such as
     * a fragment replacement or a dialog.
     */
    private void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last AlertDialog shown in this test, or null if none; tests compare identities to prove
     * no new dialog appeared.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Read fresh from the data source on every call, so it reflects saves made since the last
     * check.
     */
    private ShotList[] stored() {
        return SharedApplication.getApplication().getDataSource().getAllShotLists();
    }

    /**
     * First pass: Cancel on an untouched New screen must return to the list with no prompt; second
     * pass: after an edit, Cancel must ask.
     */
    @Test
    public void blankNameErrorAndCancelAsksOnlyWithChanges() {
        click(R.id.menu_new_shot_list);
        AlertDialog before = dialog();
        tap(view(R.id.cancelButton));
        // assertSame proves Cancel showed no dialog, because any prompt would have become the
        // latest dialog.
        assertSame(before, dialog());
        assertTrue(screen() instanceof ShotListListFragment);

        click(R.id.menu_new_shot_list);
        // The default name is blanked when the field gets focus; saving then shows the error.
        view(R.id.shotListName).requestFocus();
        assertEquals("", ((EditText) view(R.id.shotListName)).getText().toString());
        // Saving with the blanked name shows the blank-name error, keeps the edit screen open and
        // stores nothing.
        click(R.id.menu_save);
        assertEquals(home.getString(R.string.error_shot_list_name_blank), shadowOf(dialog()).getMessage().toString());
        assertTrue(screen() instanceof EditShotListFragment);
        assertEquals(0, stored().length);

        // The name changed, so Cancel now asks; the negative button keeps editing, and the
        // positive button discards and returns to the list, still with zero lists stored.
        tap(view(R.id.cancelButton));
        assertEquals("Discard Changes", shadowOf(dialog()).getTitle().toString());
        tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(screen() instanceof EditShotListFragment);
        tap(view(R.id.cancelButton));
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen() instanceof ShotListListFragment);
        assertEquals(0, stored().length);
    }

    /**
     * Meters shows the warning and feet hides it; meters is picked again so the saved list is
     * metric.
     */
    @Test
    public void metersWarningAndAttributesAddEditDelete() {
        click(R.id.menu_new_shot_list);
        tap(view(R.id.metersRadioButton));
        assertEquals(View.VISIBLE, view(R.id.metersWarning).getVisibility());
        tap(view(R.id.feetRadioButton));
        assertEquals(View.GONE, view(R.id.metersWarning).getVisibility());
        tap(view(R.id.metersRadioButton));

        ListView attributes = view(R.id.attributeList);
        // Three Add taps, each followed by filling the row at position i, which relies on each Add
        // appending its row at the end of the adapter.
        for (int i = 0; i < 3; i++) {
            tap(view(R.id.addAttributeButton));
            View row = attributes.getAdapter().getView(i, null, attributes);
            ((EditText) row.findViewById(R.id.attributeName)).setText("name" + i);
            ((EditText) row.findViewById(R.id.attributeValue)).setText("value" + i);
        }
        // Deleting position 1 removes name1/value1, so position 1 then holds name2's row, whose
        // value is changed to "edited" before saving.
        tap(attributes.getAdapter().getView(1, null, attributes).findViewById(R.id.deleteAttributeButton));
        assertEquals(2, attributes.getAdapter().getCount());
        ((EditText) attributes.getAdapter().getView(1, null, attributes).findViewById(R.id.attributeValue)).setText("edited");
        click(R.id.menu_save);

        // Nothing was stored before this save, so the new list is the only one, at index 0; the
        // expected pairs are name0/value0 and name2/edited.
        ShotList sl = stored()[0];
        assertEquals(ShotList.Measurement.METRIC, sl.getMeasurement());
        assertEquals(2, sl.getAttributes().size());
        assertEquals("name0", sl.getAttributes().get(0).first);
        assertEquals("value0", sl.getAttributes().get(0).second);
        assertEquals("name2", sl.getAttributes().get(1).first);
        assertEquals("edited", sl.getAttributes().get(1).second);

        // Opened again from the details menu's Edit: meters checked, warning shown.
        click(R.id.edit);
        assertTrue(((RadioButton) view(R.id.metersRadioButton)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.metersWarning).getVisibility());

        // A list whose attribute list is null keeps the added attribute.
        EditShotListModel model = new EditShotListModel(home, false);
        // The default list's attribute list is set to null before addAttribute, so the count of 1
        // shows the model copes with a null list.
        model.makeDefaultShotList().setAttributes(null);
        model.addAttribute();
        assertEquals(1, model.getAttributeCount());
    }

    /**
     * Registers a camera so the image-source dialog offers Camera as item 1, then writes a JPEG
     * into the file named by the capture intent and returns RESULT_OK.
     */
    @Test
    public void cameraPhotoIsKeptUntilCleared() throws Exception {
        click(R.id.menu_new_shot_list);
        PackageManager pm = home.getPackageManager();
        // The camera feature flag and a ResolveInfo for ACTION_IMAGE_CAPTURE are both set; the
        // ResolveInfo carries package names on activityInfo and applicationInfo so the package
        // manager can resolve the capture intent to it.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With no image yet, Clear starts disabled.
        assertFalse(view(R.id.clearImageButton).isEnabled());

        tap(view(R.id.selectImageButton));
        assertEquals("Camera", shadowOf(dialog()).getItems()[1].toString());
        shadowOf(dialog()).clickOnItem(1);
        Intent capture = shadowOf(home).getNextStartedActivity();
        // The camera writes its photo to the file the FileProvider Uri names.
        File[] photos = home.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Choosing Camera leaves exactly one file in the app's external Pictures directory, and
        // the EXTRA_OUTPUT Uri must end with that file's name.
        assertEquals(1, photos.length);
        assertTrue(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/" + photos[0].getName()));
        try (FileOutputStream out = new FileOutputStream(photos[0])) {
            // Gives the file real JPEG content, a 600×1600 bitmap at quality 90, before the result
            // is delivered.
            Bitmap.createBitmap(600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK for the recorded capture intent makes the screen load the file,
        // which enables View.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(view(R.id.viewImageButton).isEnabled());

        // Clear disables both Clear and View, and the list saved afterwards has a null image.
        tap(view(R.id.clearImageButton));
        assertFalse(view(R.id.clearImageButton).isEnabled());
        assertFalse(view(R.id.viewImageButton).isEnabled());
        click(R.id.menu_save);
        assertNull(stored()[0].getImage());
    }
}
