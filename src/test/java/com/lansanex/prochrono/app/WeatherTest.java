/*
 * Drives the full app in Robolectric to check how the edit screen fills temperature and pressure
 * from a local WeatherService and the device's last known location. Each test starts the service
 * and the home activity, picks a location with locate, opens a list through the drawer or menus,
 * and then runs the main looper in waitFor until the asynchronous reading appears. The tests cover
 * units conversion, keeping fields the user typed, a confirmation before refresh overwrites them,
 * no request for stored lists, and no change when there is no location or the service is down.
 */
package com.lansanex.prochrono.app;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import stubs.weather.WeatherService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the weather fill of the edit screen, with the stand-in weather service and a device
 * location, reached from HomeActivity's drawer and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private final WeatherService service = new WeatherService();
    /**
     * Lets tearDown skip stopping a service that the test has already stopped.
     */
    private boolean serviceRunning;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        service.start();
        serviceRunning = true;
        // setup() runs the activity through create, start and resume, so its views and the drawer
        // exist.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
    }

    @After
    public void tearDown() {
        // Finishes the activity lifecycle before the service stops, so no request is left pending
        // against it.
        controller.pause().stop().destroy();
        if (serviceRunning) {
            service.stop();
        }
    }

    @Test
    public void newListFillsConvertedWeatherKeepsTypedFieldsAndRefreshOverwritesAfterAsking() throws Exception {
        locate(33.5, -112.1); // nearest Phoenix: 91.4 F, 29.82 inHg
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_SHOTLIST_NEW);
        assertTrue(waitFor(() -> !field(R.id.shotListTemperature).isEmpty(), 10000));
        // The reading of 91.4 F shows as a whole number.
        assertEquals("91° F", field(R.id.shotListTemperature));
        // 29.82 inHg shows as 29, so the pressure is cut to a whole number, not rounded.
        assertEquals("29 inHg", field(R.id.shotListBarometric));

        // Metric Temperature Units; a pressure typed before the reading comes is kept.
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_TEMPERATURE);
        // The second item of the Temperature Units dialog; the following reading comes out in
        // Celsius.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        locate(47.0, -122.0); // nearest Seattle: 57.2 F, 30.21 inHg
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_SHOTLIST_NEW);
        // Makes the new edit fragment's views exist before the test types into them.
        home.getSupportFragmentManager().executePendingTransactions();
        type(R.id.shotListBarometric, "1000 hPa");
        assertTrue(waitFor(() -> !field(R.id.shotListTemperature).isEmpty(), 10000));
        // (57.2 − 32) × 5 / 9 = 14.0, so the Fahrenheit reading is converted.
        assertEquals("14° C", field(R.id.shotListTemperature));
        assertEquals("1000 hPa", field(R.id.shotListBarometric));

        // Refresh Weather asks first; only OK overwrites what the user typed.
        type(R.id.shotListTemperature, "20° C");
        shadowOf(home).clickMenuItem(R.id.menu_refresh_weather);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh Weather", shadowOf(ask).getTitle().toString());
        // Showing the dialog alone must not change the typed value.
        assertEquals("20° C", field(R.id.shotListTemperature));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the overwrite, since the reading arrives asynchronously.
        assertTrue(waitFor(() -> field(R.id.shotListTemperature).equals("14° C"), 10000));
        // The typed "1000 hPa" is replaced as well.
        assertEquals("1016 hPa", field(R.id.shotListBarometric));
    }

    @Test
    public void storedListAsksNoWeatherButItsDuplicateIsFilled() throws Exception {
        // Saved with no location known, so with empty weather; Save opens its details.
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_SHOTLIST_NEW);
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.shotListName, "Range");
        shadowOf(home).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        // The location is set only after saving, so the stored list keeps its empty weather.
        locate(39.7, -105.0); // nearest Denver: 55.0 F, 30.12 inHg
        shadowOf(home).clickMenuItem(R.id.edit);
        // Runs the looper for a full second so that any late weather reply would have landed
        // before the empty fields are checked.
        waitFor(() -> false, 1000);
        assertEquals("", field(R.id.shotListTemperature));
        assertEquals("", field(R.id.shotListBarometric));

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Duplicate asks for confirmation first; OK opens the copy in the edit screen, which is
        // filled like a new list.
        shadowOf(home).clickMenuItem(R.id.duplicate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !field(R.id.shotListTemperature).isEmpty(), 10000));
        // 55.0 F shows as 55 and 30.12 inHg as 30.
        assertEquals("55° F", field(R.id.shotListTemperature));
        assertEquals("30 inHg", field(R.id.shotListBarometric));
    }

    @Test
    public void noLocationOrNoAnswerGivesNoCallbackAndLeavesTheFields() throws Exception {
        // No location: nothing is asked, the fields stay empty.
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_SHOTLIST_NEW);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", field(R.id.shotListTemperature));
        assertEquals("", field(R.id.shotListBarometric));

        // A location but no service: Refresh Weather's failure is logged, the typed value stays.
        service.stop();
        // The service is stopped here, so tearDown must not stop it again.
        serviceRunning = false;
        locate(33.5, -112.1);
        type(R.id.shotListTemperature, "70° F");
        shadowOf(home).clickMenuItem(R.id.menu_refresh_weather);
        // Confirming the refresh sends the request to a service that is no longer running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure is only seen in the log under the tag CHRONO, so the test waits for that
        // line rather than for a field change.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("CHRONO").stream()
                .anyMatch(log -> log.msg.startsWith("Weather not loaded")), 10000));
        // Runs any work still posted after the failure before the fields are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70° F", field(R.id.shotListTemperature));
        assertEquals("", field(R.id.shotListBarometric));
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known location is set; the same manager keeps it for the
        // rest of the test.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private String field(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, as if typed, with no key events.
     */
    private void type(int id, String text) {
        ((TextView) home.findViewById(id)).setText(text);
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Deadline in wall-clock time; do-while checks the condition at least once even when
        // millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs tasks posted to the main thread, such as results handed back from background
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Sleeping gives background threads real time to progress between looper runs.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Timed out; callers wrap this in assertTrue, or ignore it when they only want time to
        // pass.
        return false;
    }
}
