package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The part of the common settings that the client API reads and writes
 * (SdmHandler.get/setScannerCommonSettings).
 */
public class ScannerCommonParams {
    public boolean bVibrateOnScan = true;
    public boolean bSowBatt = true;
    public boolean bAutoReconnect = false;
    public boolean bSound_on_scan = false;
    public String strSoundOnScan = "";

    public ScannerCommonParams() {
    }
}
