/*
 * Forwards the start and stop of discovery to the chronograph held by the shared application;
 * stopping calls finishDiscovery.
 */
package com.lansanex.prochrono.app.Setup.Initial;

import com.lansanex.prochrono.app.SharedApplication;

public class SetupModel {


    public  void startDiscovery()
    {
        SharedApplication.getApplication().getChronograph().startDiscovery();
    }

    public void stopDiscovery()
    {
        SharedApplication.getApplication().getChronograph().finishDiscovery();
    }

}
