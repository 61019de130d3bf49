/*
 * Holds the device-wide flags and sound names with their defaults and has no methods, so callers
 * read and write the public fields directly.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Settings common to all devices, loaded from and saved to the default SharedPreferences by
 * SdmHandler.loadPreferences/savePreferences.
 */
public class SdmCommonParams {
    public boolean bAutoReconnect = false;
    public boolean bEnableTriggersOption = false;
    public boolean bLaunchAppWithScanData = true;
    public boolean bOutOfRangeAlarm = false;
    public boolean bOutOfRangeAlarmVibrate = false;
    public boolean bScanConnectLastDevice = false;
    public boolean bSoundOnOutOfRange = false;
    public boolean bSound_on_scan = false;
    public boolean bSound_on_scan_present = false;
    public boolean bSowBatt = true;
    public boolean bVibrateOnScan = true;
    public boolean bWaitForConnection = false;
    /**
     * The three sound name strings default to empty, not null.
     */
    public String strSoundOnOutOfRange = "";
    public String strSoundOnScan = "";
    public String strSoundOnScanPresent = "";
}
