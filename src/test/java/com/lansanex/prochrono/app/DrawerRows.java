package com.lansanex.prochrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;

/** Finds HomeActivity's drawer rows by their item key (NavigationDrawerFragment.NAV_...). */
final class DrawerRows {
    private DrawerRows() {
    }

    /** The drawer's row with this key; tapped, and the main looper idled, when tap is set. */
    static View row(HomeActivity home, String key, boolean tap) {
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (key.equals(keyOf(drawer.getAdapter().getItem(i)))) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                if (tap) {
                    drawer.performItemClick(row, i, 0);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return row;
            }
        }
        throw new AssertionError("no drawer row " + key);
    }

    /** The item's key; null for a section's title row (a String) or the footer. */
    private static String keyOf(Object item) {
        if (item == null || item instanceof String) {
            return null;
        }
        try {
            Field key = item.getClass().getDeclaredField("key");
            key.setAccessible(true);
            return (String) key.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
