package com.lansanex.prochrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.ProChronoPacket;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.chrono.ChronographStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the chronograph jobs rest on: the packet format, when a velocity counts as new and the
 * relay in SharedApplication. The import chain (its end on a zero velocity, its failure on timeout)
 * and the collected errors run in ChronographTest's jobs 14 and 17.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChronographStandIn.ShadowAdapter.class, ChronographStandIn.ShadowDevice.class})
public class ChronographRulesTest {
    // The stand-in's shadows only share the Robolectric sandbox of ChronographTest.

    /** Robolectric keeps the local broadcast manager singleton, with earlier tests' app receivers. */
    @Before
    public void freshApp() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SharedApplication.createApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopListening() {
        SharedApplication.getApplication().stopListening();
    }

    /** Packets read with a wrong checksum: each is logged. */
    private static int checksumWarnings() {
        return ShadowLog.getLogsForTag("CHRONO").size();
    }

    @Test
    public void packetsAreBuiltParsedCheckedAndFoundInTheReadBuffer() {
        // String 2, shot 3, a current velocity of 500 fps, low byte first.
        ProChronoPacket packet = new ProChronoPacket();
        packet.type = ProChronoPacket.CURRENT_VELOCITY_DATA;
        packet.string = 2;
        packet.shot = 3;
        packet.data = "F401";
        String wire = ":" + packet.stringToTransmit();
        assertEquals(":0402030CF40189", wire);

        ProChronoPacket read = ProChronoPacket.packetFromString(wire);
        assertEquals(12, read.type);
        assertEquals(2, read.string);
        assertEquals(3, read.shot);
        assertEquals("F401", read.data);
        // The app's fixed requests carry their right checksums; a bad one is only logged.
        for (String request : new String[]{":000000037D", ":000000047C", ":000000057B", ":000000067A", ":0000000779", ":0000000878"}) {
            ProChronoPacket.packetFromString(request);
        }
        assertEquals(0, checksumWarnings());
        assertEquals("F401", ProChronoPacket.packetFromString(":0402030CF40100").data);
        assertEquals(1, checksumWarnings());
        // Five shots of string 1 (995, 1006, 1000, 1000, 1000), whose character sum is a multiple
        // of 256: the checksum is 00, two digits like any other, and it checks.
        ProChronoPacket shots = new ProChronoPacket();
        shots.type = 10;
        shots.string = 1;
        shots.shot = 1;
        shots.data = "E303EE03E803E803E803";
        assertEquals("1401010AE303EE03E803E803E80300", shots.stringToTransmit());
        ProChronoPacket.packetFromString(":" + shots.stringToTransmit());
        assertEquals(1, checksumWarnings());

        // Whole packets only, from the marker; bytes after one are left for the next.
        assertEquals(15, ProChronoPacket.rangeOfFirstAvailablePacketInString(wire).size);
        assertEquals(15, ProChronoPacket.rangeOfFirstAvailablePacketInString(wire + ":0000").size);
        assertEquals(0, ProChronoPacket.rangeOfFirstAvailablePacketInString(wire.substring(0, 14)).size);
        assertEquals(0, ProChronoPacket.rangeOfFirstAvailablePacketInString("x" + wire).size);
    }

    private static CurrentVelocity velocity(int velocity, int string, int shot) {
        CurrentVelocity v = new CurrentVelocity();
        v.velocity = velocity;
        v.stringNumber = string;
        v.shotNumber = shot;
        return v;
    }

    @Test
    public void aVelocityIsNewWhenItDiffersOrComesLaterInTheSameString() {
        CurrentVelocity last = velocity(1000, 1, 2);
        assertTrue(velocity(1001, 1, 2).isDistinctVelocityFrom(last));
        assertTrue(velocity(1000, 1, 3).isDistinctVelocityFrom(last));
        assertFalse(velocity(1000, 1, 2).isDistinctVelocityFrom(last));
        assertFalse(velocity(1000, 1, 1).isDistinctVelocityFrom(last));
        assertFalse(velocity(1000, 2, 3).isDistinctVelocityFrom(last));
        // After a reset (shot 0) the same velocity is the same shot.
        assertFalse(velocity(1000, 1, 1).isDistinctVelocityFrom(velocity(1000, 1, 0)));
    }

    private static void send(Intent intent) {
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
    }

    private static Intent reading(int velocity, int string, int shot) {
        return new Intent(IProChrono.PROCHRONO_VELOCITY_RECEIVED).putExtra("velocity", velocity(velocity, string, shot));
    }

    @Test
    public void theAppRelaysNewVelocitiesAndTheLink() {
        SharedApplication.getApplication().startListening();
        List<Intent> relayed = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MessageEnumerations.CURRENT_VELOCITY_UPDATED);
        filter.addAction(MessageEnumerations.CHRONOGRAPH_CONNECTED);
        filter.addAction(MessageEnumerations.CHRONOGRAPH_DISCONNECTED);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, filter);
        // The first reading only seeds; a repeated poll of the same shot is dropped.
        send(reading(1000, 1, 1));
        send(reading(1000, 1, 1));
        send(reading(1000, 1, 2));
        send(new Intent(IProChrono.PROCHRONO_CONNECTED));
        send(new Intent(IProChrono.PROCHRONO_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, relayed.size());
        assertEquals(2, ((CurrentVelocity) relayed.get(0).getSerializableExtra("velocity")).shotNumber);
        assertEquals(MessageEnumerations.CHRONOGRAPH_CONNECTED, relayed.get(1).getAction());
        assertEquals(MessageEnumerations.CHRONOGRAPH_DISCONNECTED, relayed.get(2).getAction());
    }
}
