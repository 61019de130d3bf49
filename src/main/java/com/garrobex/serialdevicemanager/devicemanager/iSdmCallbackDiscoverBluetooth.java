/*
 * Receives classic Bluetooth discovery results: one call per found device with its signal
 * strength, an error text, and a signal that the scan has finished.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Results of SdmHandler.startDiscoverBluetooth.
 */
public interface iSdmCallbackDiscoverBluetooth {
    void onFoundBluetoothDevice(BluetoothDevice device, int rssi);

    void onErrorBluetoothDiscover(String message);

    void onScanBluetoothFinished();
}
