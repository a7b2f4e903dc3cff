/*
 * Imitates a chronograph without hardware. It keeps a velocity and a string and shot counter in
 * memory, and when asked for the current velocity it broadcasts them at once with the same action
 * and extra name as the Bluetooth driver. randomizeVelocity advances the reading, and every other
 * request is ignored.
 */
package com.lansanex.prochrono.app.chronograph.chronographs;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;

import java.util.ArrayList;

public class DemoProChrono implements IProChrono {

    /**
     * Public, so callers can set the reading and the connection flag directly.
     */
    public int currentVelocity = 0;
    public boolean isConnected = true;

    LocalBroadcastManager broadcastManager = null;

    /**
     * String and shot counters both run from 1 to 9.
     */
    private int string = 1;
    private int shot = 1;

    public DemoProChrono(LocalBroadcastManager lbm) {
        this.broadcastManager = lbm;
    }
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void requestCurrentVelocity() {

        // The reading is not advanced here, so repeated calls broadcast the same values until
        // randomizeVelocity runs.
        CurrentVelocity currentVelocity = new CurrentVelocity();
        currentVelocity.shotNumber = shot;
        currentVelocity.stringNumber = string;
        currentVelocity.velocity = this.currentVelocity;

        // With no broadcast manager, the request does nothing.
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction(PROCHRONO_VELOCITY_RECEIVED);
            intent.putExtra("velocity", currentVelocity);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void requestDeleteCurrentVelocity() {

    }

    @Override
    public void requestDeleteCurrentString() {

    }

    @Override
    public void requestGoToNextString() {

    }

    @Override
    public void requestGoToNextVelocity() {

    }

    @Override
    public boolean isConnected() {
        return this.isConnected;
    }

    public void randomizeVelocity() {
        // Math.random is in [0, 1), so the floor gives 0 to 24 and the velocity falls between 500
        // and 524.
        currentVelocity = (int)Math.floor(Math.random() * 25.0) + 500;
        shot++;
        // After shot 9 comes shot 1 of the next string, and string 9 wraps to 1: string 9 shot 9
        // is followed by string 1 shot 1.
        if (shot > 9) {
            shot = 1;
            string++;
            if (string > 9) {
                string = 1;
            }
        }
    }

    @Override
    public void importString(int stringNumber, ImportShotsCallback callback) {
        // not supported
        callback.completed(new ArrayList<>());
    }

    @Override
    public boolean isConfigured() {
        // always true, no configuration in demo mode
        return true;
    }

    @Override
    public void startDiscovery() {

    }

    @Override
    public void finishDiscovery() {

    }

    @Override
    public void resetConfiguration() {
        // no-op
    }
}
