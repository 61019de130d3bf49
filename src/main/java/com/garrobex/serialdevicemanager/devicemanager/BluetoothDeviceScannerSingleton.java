/*
 * Runs classic Bluetooth discovery for one set of callbacks at a time, passing each matching found
 * device and the end of discovery to them. Order of use: getInstance(true), init with a context,
 * setCallback, then startDiscovering; the receiver is registered on the first start and stays
 * until deinit, which stops discovery, unregisters and drops the callbacks. bScanning takes
 * startDiscovery's result and is cleared by stopDiscovering or the finished broadcast.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

/**
 * Classic Bluetooth discovery for SdmHandler.startDiscoverBluetooth. Found devices (of the asked
 * type: 0 any, 1 classic, 2 or 3 BLE, 3 as DeviceListActivity asks) and the end of the discovery
 * go to the callbacks.
 */
public class BluetoothDeviceScannerSingleton {

    private static BluetoothDeviceScannerSingleton mInstance = null;

    Context mContext;
    iSdmCallbackDiscoverBluetooth mCallbacks = null;
    int mDeviceType = 0;
    boolean bScanning = false;
    boolean bRegistered = false;

    /**
     * With bCreate false, returns null until some caller has created the instance.
     */
    public static synchronized BluetoothDeviceScannerSingleton getInstance(boolean bCreate) {
        if (mInstance == null && bCreate)
            mInstance = new BluetoothDeviceScannerSingleton();
        return mInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void deinit() {
        stopDiscovering();
        if (bRegistered && mContext != null) {
            try {
                // An unregister failure is ignored, and bRegistered is cleared either way.
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception ignored) {
            }
            bRegistered = false;
        }
        mCallbacks = null;
    }

    public boolean isScanning() {
        return bScanning;
    }

    /**
     * 0 when set; 1 without callbacks, or on Android 10+ while location is off (discovery then
     * finds nothing).
     */
    public int setCallback(Context context, iSdmCallbackDiscoverBluetooth callbacks) {
        if (callbacks == null)
            return 1;
        // From Android 10 discovery finds nothing while location is off, so setup fails and the
        // previous callbacks stay in place.
        if (Build.VERSION.SDK_INT >= 29 && !UtilsSDM.checkisLocationEnabled(context, false))
            return 1;
        mCallbacks = callbacks;
        return 0;
    }

    /**
     * 0 when discovery started, 22 while Bluetooth is off, 1 when it can't start.
     */
    public int startDiscovering(int deviceType) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns 1 when there is no adapter or init was never called.
        if (adapter == null || mContext == null)
            return 1;
        if (!adapter.isEnabled())
            return 22;
        mDeviceType = deviceType;
        if (!bRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter);
            bRegistered = true;
        }
        // A discovery already running is cancelled so startDiscovery begins a fresh pass under the
        // new device type.
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();
        bScanning = adapter.startDiscovery();
        return bScanning ? 0 : 1;
    }

    public void stopDiscovering() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering())
            adapter.cancelDiscovery();
        bScanning = false;
    }

    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE stands for a broadcast that carries no RSSI.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device == null)
                    return;
                // Type 0 keeps every device; otherwise a device is kept only when
                // UtilsSDM.isBLEDevice returns the asked type, with 3 compared as 2. Example:
                // asked 3, a device giving 2 passes and one giving 1 is dropped.
                if (mDeviceType != 0 && UtilsSDM.isBLEDevice(device) != (mDeviceType == 3 ? 2 : mDeviceType))
                    return;
                if (mCallbacks != null)
                    mCallbacks.onFoundBluetoothDevice(device, rssi);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Cleared before the callback, so isScanning already reads false inside
                // onScanBluetoothFinished.
                bScanning = false;
                if (mCallbacks != null)
                    mCallbacks.onScanBluetoothFinished();
            }
        }
    };
}
