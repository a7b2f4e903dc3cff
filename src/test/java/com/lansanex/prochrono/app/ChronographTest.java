/*
 * Drives the app end to end under Robolectric against a ChronographStandIn that shadows the
 * Bluetooth adapter and device, checking what reaches the database, the views, the speech engine
 * and the device's received commands. Before each test a new local broadcast manager and
 * SharedApplication are made and the device installed; afterwards listening is stopped, so
 * receivers and link state do not carry over between tests. The app's link works on its own
 * threads, so await alternates short sleeps with draining the main looper, where the app's
 * broadcasts are delivered, until a condition holds or time runs out. Small helpers read what a
 * user would see: the banner, the drawer's link row, the Import menu item, the latest dialog and
 * the started activities.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.Setup.Connected.SetupConnected;
import com.lansanex.prochrono.app.Setup.Initial.SetupActivity;
import com.lansanex.prochrono.app.Setup.Success.SetupSuccess;
import com.lansanex.prochrono.app.chronograph.chronographs.AutoConnectingBT2Chrono;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.chrono.ChronographStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 and 14 to 17 through the app's screens with the stand-in chronograph. The app's link
 * runs in real time (it connects about 2 s after start and polls every 2 s): waits are bounded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChronographStandIn.ShadowAdapter.class, ChronographStandIn.ShadowDevice.class})
public class ChronographTest {

    // A new one per test: tests fire shots on it, switch its power and read the command types it
    // has received.
    private ChronographStandIn dev;

    /** Robolectric keeps the local broadcast manager singleton, with earlier tests' app receivers. */
    @Before
    public void freshAppAndDevice() throws Exception {
        // Clearing the private static mInstance by reflection makes the next lookup build a new
        // manager; this relies on that field name inside the library.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The manager is reset first, so the application created here registers its receivers on
        // the new manager.
        SharedApplication.createApplication(RuntimeEnvironment.getApplication());
        // Installed after the application exists, so the app's link finds this device when it
        // looks for one.
        dev = ChronographStandIn.install();
    }

    @After
    public void stopListening() {
        // Without this the application's receivers and link would keep running into the next test.
        app().stopListening();
    }

    private static SharedApplication app() {
        return SharedApplication.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's threads work, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten-second bound; the condition is checked before each
        // sleep, so one that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // A timeout fails here instead of letting the test go on with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean connected() {
        return app().getChronograph().isConnected();
    }

    private static HomeActivity connectedHome() throws InterruptedException {
        // The address must be set before home is built; the wait then covers the link's delayed
        // connect.
        app().setDeviceAddress(ChronographStandIn.ADDRESS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(ChronographTest::connected);
        return home;
    }

    /** The app's speech engine, once the host reports it ready. */
    private static ShadowTextToSpeech voice() {
        // The speech engine the app holds is read through its shadow, which keeps the init
        // listener and the last spoken text.
        ShadowTextToSpeech voice = shadowOf(app().textToSpeech);
        // The host never calls the init listener by itself under Robolectric, so the test calls it
        // with SUCCESS.
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return voice;
    }

    private static String linkRow(HomeActivity home) {
        // The value column of the drawer's chronograph row, which reads Connected or Disconnected.
        return ((TextView) DrawerRows.row(home, NavigationDrawerFragment.NAV_CHRONO_INFO).findViewById(R.id.menuValue)).getText().toString();
    }

    private static boolean bannerShown(HomeActivity home) {
        return home.findViewById(R.id.chronoDisconnected).getVisibility() == View.VISIBLE;
    }

    private static boolean importEnabled(HomeActivity home) {
        return shadowOf(home).getOptionsMenu().findItem(R.id.menu_import).isEnabled();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // Only the newest dialog is read, so a test must check a message before another dialog
        // replaces it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String nextStarted(Activity activity) {
        // Each call removes the intent it returns, so successive calls step through the started
        // activities.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job9_liveVelocitiesAreSavedToTheOpenListAndSpokenAfterTheDelay() throws Exception {
        ShotList list = new ShotList();
        list.setName("Live");
        list.setCreatedDate(new Date());
        list.setLastUpdatedDate(new Date());
        list.setMeasurement(ShotList.Measurement.IMPERIAL);
        // Stored before home is built, so it is the first row of the home list that the test taps.
        app().getDataSource().createShotList(list);
        HomeActivity home = connectedHome();
        // No list screen is open yet, so the wake lock is not held; opening the list takes it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        ListView lists = home.findViewById(R.id.shotListView);
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowTextToSpeech voice = voice();
        // Registered after the list's screen: it hears each velocity right after the screen does.
        List<String> spokenAtOnce = new ArrayList<>();
        app().getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spokenAtOnce.add(voice.getLastSpokenText());
            }
        }, new IntentFilter(MessageEnumerations.CURRENT_VELOCITY_UPDATED));

        await(() -> app().lastVelocity != null); // the first poll's reading only seeds the app
        // Fired only after the seeding reading, so the app counts this shot as new.
        dev.fire(1111);
        await(() -> app().getDataSource().getAllShotsInShotList(list).length > 0);
        Shot[] shots = app().getDataSource().getAllShotsInShotList(list);
        assertEquals(1, shots.length);
        assertEquals(1111, (int) shots[0].getFeetPerSec());
        // A single null: one velocity was broadcast and at that moment nothing had been spoken;
        // the speech follows after the delay, as the next wait shows.
        assertEquals(Collections.singletonList(null), spokenAtOnce);
        await(() -> "1111".equals(voice.getLastSpokenText()));
    }

    @Test
    public void job14_importAStringFromTheListMenu() throws Exception {
        HomeActivity home = connectedHome();
        // Seven shots on string 1, more than one five-shot request holds, so the import must ask
        // again.
        List<Integer> fired = Arrays.asList(1001, 1012, 998, 1003, 1010, 1007, 995);
        for (int velocity : fired) {
            dev.fire(velocity);
        }
        shadowOf(home).clickMenuItem(R.id.menu_import);
        ImportStringActivity screen = Robolectric.buildActivity(ImportStringActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        EditText number = screen.findViewById(R.id.import_string_number);
        number.setText("");
        screen.findViewById(R.id.import_string_button).performClick();
        // An empty number is refused with a dialog, before any request goes to the device.
        assertEquals("Please enter the number of a string on the chronograph.", latestMessage());
        number.setText("2");
        screen.findViewById(R.id.import_string_button).performClick();
        // No shots were fired on string 2, so the device's answer holds none and the app says so
        // in a dialog.
        await(() -> "String 2 has no shots.".equals(latestMessage()));
        // Two requests of five shots, the second ending on a zero velocity.
        number.setText("1");
        screen.findViewById(R.id.import_string_button).performClick();
        await(screen::isFinishing);
        // The only list in the data source, so index 0 is the imported one.
        ShotList imported = app().getDataSource().getAllShotLists()[0];
        assertEquals("String 1", imported.getName());
        assertEquals(ShotList.Measurement.IMPERIAL, imported.getMeasurement());
        List<Integer> velocities = new ArrayList<>();
        for (Shot shot : app().getDataSource().getAllShotsInShotList(imported)) {
            velocities.add(shot.getFeetPerSec());
        }
        // The shots come back in the order they were fired, across both requests.
        assertEquals(fired, velocities);
        // Home's list updates to show the new list without the test rebuilding it.
        assertEquals(1, ((ListView) home.findViewById(R.id.shotListView)).getAdapter().getCount());

        // The chronograph goes off while the import screen is open: no answer comes in 2 s.
        shadowOf(home).clickMenuItem(R.id.menu_import);
        screen = Robolectric.buildActivity(ImportStringActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.import_string_number)).setText("1");
        // Switched off after the screen is built but before the click, so the request goes out and
        // is never answered.
        dev.power(false);
        screen.findViewById(R.id.import_string_button).performClick();
        await(() -> latestMessage().startsWith("Unable to import string 1"));
        // The failed import adds no list; only the earlier one remains.
        assertEquals(1, app().getDataSource().getAllShotLists().length);
    }

    @Test
    public void job15_remoteModeShowsAndDrivesTheChronograph() throws Exception {
        HomeActivity home = connectedHome();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_REMOTE);
        // Remote mode's controls only take effect after the agree button is pressed.
        home.findViewById(R.id.agreeButton).performClick();
        idle();
        ShadowTextToSpeech voice = voice();
        await(() -> app().lastVelocity != null);

        dev.fire(987);
        dev.fire(1005);
        // Two shots were fired, so the screen shows shot 2 of the current string.
        await(() -> "Shot: 2".equals(text(home, R.id.currentShot)));
        assertEquals("String: 1", text(home, R.id.currentString));
        int[] digits = {R.id.velocityDigit1, R.id.velocityDigit2, R.id.velocityDigit3, R.id.velocityDigit4};
        // 1005 shows as four digit images, one light drawable per digit: 1, 0, 0, 5.
        int[] images = {R.drawable.light1, R.drawable.light0, R.drawable.light0, R.drawable.light5};
        for (int i = 0; i < 4; i++) {
            assertEquals(images[i], shadowOf(((ImageView) home.findViewById(digits[i])).getDrawable()).getCreatedFromResId());
        }
        await(() -> "1005".equals(voice.getLastSpokenText()));

        // The four remote buttons are pressed in this order; the wait below ends once type 4, the
        // last type expected, has been received.
        for (int button : new int[]{R.id.deleteShotButton, R.id.deleteStringButton, R.id.stringChangeButton, R.id.reviewButton}) {
            home.findViewById(button).performClick();
        }
        await(() -> dev.commands().contains(4));
        List<Integer> sent = dev.commands();
        // Type 3 commands are filtered out, so only the other types and their order are compared.
        sent.removeIf(type -> type == 3);
        assertEquals(Arrays.asList(6, 7, 5, 8, 4), sent);
        // The device is now on string 2: its first shot shows.
        dev.fire(1200);
        // The new string shows once the device reports its first shot on it.
        await(() -> "String: 2".equals(text(home, R.id.currentString)) && "Shot: 1".equals(text(home, R.id.currentShot)));
    }

    @Test
    public void job16_setupFindsTheDeviceAndDisconnectForgetsIt() throws Exception {
        // No device address is set, so the chronograph row leads into the setup search.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerRows.tap(home, NavigationDrawerFragment.NAV_CHRONO_INFO);
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(text(setup.get(), R.id.welcomeText).startsWith("Reconnect to "));
        idle();
        // Robolectric hands back the latest start first: the manual came before the success.
        assertEquals(SetupSuccess.class.getName(), nextStarted(setup.get()));
        assertEquals(AppManualActivity.class.getName(), nextStarted(setup.get()));
        // Setup stored the address of the device it found.
        assertEquals(ChronographStandIn.ADDRESS, app().getDeviceAddress());
        assertTrue(setup.get().isFinishing());
        // The finished setup screen is closed through its lifecycle before the next screen is
        // built.
        setup.pause().stop().destroy();

        SetupSuccess success = Robolectric.buildActivity(SetupSuccess.class).setup().get();
        success.findViewById(R.id.disconnect).performClick();
        // Disconnect on the success screen only goes home; the stored address stays, so the link
        // still connects.
        assertEquals(HomeActivity.class.getName(), nextStarted(success));
        await(ChronographTest::connected);
        assertEquals("Connected", linkRow(home));

        DrawerRows.tap(home, NavigationDrawerFragment.NAV_CHRONO_INFO);
        Intent connectedIntent = shadowOf(home).getNextStartedActivity();
        SetupConnected connectedScreen = Robolectric.buildActivity(SetupConnected.class, connectedIntent).setup().get();
        connectedScreen.findViewById(R.id.disconnect).performClick();
        // Advancing the main looper 200 ms runs what the disconnect posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(connectedScreen.isFinishing());
        // This disconnect also clears the stored address, so the link does not come back.
        assertNull(app().getDeviceAddress());
        assertFalse(connected());
        assertEquals("Disconnected", linkRow(home));

        // The closed screen's result brings home back to the search, now without the manual.
        shadowOf(home).receiveResult(connectedIntent, Activity.RESULT_CANCELED, null);
        setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        assertEquals(SetupSuccess.class.getName(), nextStarted(setup.get()));
        // Only the success screen was started on this second search, no manual.
        assertNull(shadowOf(setup.get()).getNextStartedActivity());
    }

    @Test
    public void job17_aGarbledReadingDropsTheLinkAndItConnectsAgain() throws Exception {
        HomeActivity home = connectedHome();
        // Reads the chronograph's private socket by reflection, relying on that field name.
        Field socket = AutoConnectingBT2Chrono.class.getDeclaredField("currentDeviceSocket");
        socket.setAccessible(true);
        // A current velocity whose data is not hex, as noise on the link can leave it.
        shadowOf((BluetoothSocket) socket.get(app().getChronograph())).getInputStreamFeeder().write(":0401010CF4G100".getBytes("US-ASCII"));
        // The unreadable reading drops the link, so the banner shows; the app then reconnects by
        // itself and the banner hides.
        await(() -> bannerShown(home));
        assertEquals("Disconnected", linkRow(home));
        await(() -> !bannerShown(home));
        assertTrue(connected());
    }

    @Test
    public void job17_theLinkFollowsTheDeviceAndTheFrontAndErrorsShowOnce() throws Exception {
        // Built with no address, so home starts disconnected with Import off.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertTrue(bannerShown(home));
        assertEquals("Disconnected", linkRow(home));
        assertFalse(importEnabled(home));
        app().setDeviceAddress(ChronographStandIn.ADDRESS);
        await(ChronographTest::connected);
        assertFalse(bannerShown(home));
        assertEquals("Connected", linkRow(home));
        assertTrue(importEnabled(home));

        // Switched off, the device is missed at the app's next poll; on again, it is found.
        dev.power(false);
        await(() -> bannerShown(home));
        assertEquals("Disconnected", linkRow(home));
        assertFalse(importEnabled(home));
        dev.power(true);
        await(() -> !bannerShown(home));

        // Errors are collected (one without a message is dropped) and shown when a screen resumes.
        for (String message : new String[]{"Link lost", null, "Bad packet"}) {
            // The null message is sent like the others; only the two with text reach the dialog.
            app().getBroadcastManager().sendBroadcast(new Intent(IProChrono.PROCHRONO_ERROR).putExtra("errorMessage", message));
        }
        idle();
        // Leaving the front stops the link after a second.
        long left = System.currentTimeMillis();
        // Pausing home is what starts the countdown that stops the link.
        controller.pause();
        await(() -> !connected());
        // The link must not stop sooner than a second after leaving the front.
        assertTrue(System.currentTimeMillis() - left >= 1000);

        // Back in front, the link comes again and its connect is relayed once.
        int[] relayed = {0};
        // Registered before resuming, so it counts the connect that the resume brings about.
        app().getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed[0]++;
            }
        }, new IntentFilter(MessageEnumerations.CHRONOGRAPH_CONNECTED));
        controller.resume();
        AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
        // Each collected message is followed by a newline; the null one is absent.
        assertEquals("Link lost\nBad packet\n", latestMessage());
        // Right after resume the link is not back yet, so the banner still shows.
        assertTrue(bannerShown(home));
        controller.pause().resume();
        // A second resume shows no new dialog, since the errors were already shown once.
        assertSame(errors, ShadowAlertDialog.getLatestAlertDialog());
        await(() -> relayed[0] > 0);
        // The reconnect is relayed once, not once per resume.
        assertEquals(1, relayed[0]);

        // The link stops while away, before the main looper runs its disconnect: back in front,
        // Import follows it.
        assertTrue(importEnabled(home));
        // The wait below sleeps without idling the main looper, so the disconnect broadcast stays
        // queued until after the screen returns.
        controller.pause().stop();
        for (int i = 0; i < 200 && connected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(connected());
        controller.restart().resume();
        // Draining the looper delivers the queued disconnect, which switches Import off.
        idle();
        assertFalse(importEnabled(home));
    }
}
