package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Results of SdmHandler.startDiscoverBLE (passed on to BleHandler.setCallbacksDiscover).
 */
public interface iSdmCallbacksDiscoverBle {
    void onFoundBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanBleFinished();
}
