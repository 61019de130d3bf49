/*
 * Declares helper operations: a root check, the phone ID in two forms, two hex tag ID converters,
 * and lookups for the Bluetooth adapter and its state. The sioConn methods send module commands to
 * a device by address and return int, with get and set pairs for the PIN and the active time and
 * separate calls to start and end command mode.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Utility part of the SdmHandler API (Bluetooth state, device ID, tag ID converters, module commands).
 */
public interface iSioUtils {
    boolean isRooted();

    String getPhoneID();

    String getPhoneIDold();

    String hexToRFIDJournal2013(String eid);

    String hexToGenProb1(String eid);

    BluetoothAdapter getBluetoothAdapter(Context ctx);

    int getBluetoothState(Context ctx);

    int sioConnGetBtPin(String deviceAddr);

    int sioConnSetBtPin(String deviceAddr, String btPin);

    int sioConnGetSystemActiveTime(String deviceAddr);

    int sioConnSetSystemActiveTime(String deviceAddr, int iActiveTimeCmdModeArg);

    int sioConnGetSystemDiscoveryName(String deviceAddr);

    int sioConnGetSystemVersion(String deviceAddr);

    int sioConnSendSessionKey(String deviceAddr, String sKey);

    int sioConnGetUserStorageValue(String deviceAddr);

    int sioConnStartCommandMode(String deviceAddr);

    int sioConnEndCommandMode(String deviceAddr);

}
