/*
 * Clears the chronograph configuration held by the shared application object when asked to
 * disconnect.
 */
package com.lansanex.prochrono.app.Setup.Connected;

import com.lansanex.prochrono.app.SharedApplication;

public class SetupConnectedModel {

    public void disconnectProChrono() {

        SharedApplication.getApplication().getChronograph().resetConfiguration();

    }
}
