/*
 * Controls BLE scanning: it can start with an optional timeout and scan filter flag, stop, report
 * whether a scan is running, and set the iSdmCallbacksDiscoverBle receiver. Start and stop return
 * a boolean.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * BLE discovery part of the SdmHandler API.
 */
public interface iSdmHandlerDiscoverBle {
    boolean isScanningBLE();

    void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle callbacksfn);

    boolean startDiscoverBLE();

    boolean startDiscoverBLE(long timeout);

    boolean startDiscoverBLE(boolean bScanFilter, long timeout);

    boolean stopDiscoverBLE();

}
