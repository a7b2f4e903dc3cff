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

    /** The drawer's row with this key; null when the drawer has none. */
    static View row(HomeActivity home, String key) {
        ListView drawer = drawer(home);
        int position = position(drawer, key);
        return position < 0 ? null : drawer.getAdapter().getView(position, null, drawer);
    }

    /** Taps the drawer's row with this key, as the user does, and idles the main looper. */
    static void tap(HomeActivity home, String key) {
        ListView drawer = drawer(home);
        int position = position(drawer, key);
        if (position < 0) {
            throw new AssertionError("no drawer row " + key);
        }
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView drawer(HomeActivity home) {
        return (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static int position(ListView drawer, String key) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (key.equals(keyOf(drawer.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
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
