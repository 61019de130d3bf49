/*
 * Controls classic Bluetooth discovery. Start takes a context and an iSdmCallbackDiscoverBluetooth
 * receiver and returns an int code, and an overload also takes a device type.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * Classic Bluetooth discovery part of the SdmHandler API.
 */
public interface iSdmHandlerDiscoverBluetooth {
    boolean isScanningBluetooth();

    void stopDiscoverBluetooth();

    int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callbacksFunction);

    int startDiscoverBluetooth(Context context, int device_type, iSdmCallbackDiscoverBluetooth callbacksFunction);

}
