/*
 * Declares what a chronograph connection object must offer: start and stop with a connection
 * check, configuration state and reset, device discovery, and requests that read, step through or
 * delete velocities and strings on the device. Broadcast action names for discovery, connection,
 * error, disconnection and received-velocity events are declared here, with an extra key for error
 * text.
 */
package com.lansanex.prochrono.app.chronograph.interfaces;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;

import java.util.List;

/**
 * Interface for pro chrono objects
 */
public interface IProChrono {

    /**
     * Reports the result of importString: either the list of velocities read or a failure that
     * carries no detail.
     */
    interface ImportShotsCallback {
        void completed(List<CurrentVelocity> velocities);
        void failed();
    }

    String PROCHRONO_DISCOVERED = "com.lansanex.prochrono.app.PROCHRONO_DISCOVERED";
    String PROCHRONO_CONNECTED = "com.lansanex.prochrono.app.PROCHRONO_CONNECTED";
    String PROCHRONO_ERROR = "com.lansanex.prochrono.app.PROCHRONO_ERROR";
    String PROCHRONO_DISCONNECTED = "com.lansanex.prochrono.app.PROCHRONO_DISCONNECTED";
    String PROCHRONO_VELOCITY_RECEIVED = "com.lansanex.prochrono.app.PROCHRONO_VELOCITY_RECEIVED";
    String PROCHRONO_ERROR_MESSAGE_KEY = "errorMessage";

    boolean isConnected();
    void start();
    void stop();

    boolean isConfigured();
    void resetConfiguration();

    void startDiscovery();
    void finishDiscovery();
    void requestCurrentVelocity();
    void importString(int stringNumber, ImportShotsCallback callback);
    void requestGoToNextVelocity();
    void requestGoToNextString();
    void requestDeleteCurrentVelocity();
    void requestDeleteCurrentString();
}
