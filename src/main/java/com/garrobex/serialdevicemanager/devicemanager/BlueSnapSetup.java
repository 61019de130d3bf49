package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Parameters of a BlueSnap module setup (message 155 to the Bluetooth service).
 */
public class BlueSnapSetup {
    public int mBSmode = 0;
    public String m_strBsRemoteAddr = "";
    public String m_strBsPin = "";
    public boolean m_bBsAutoConnect = false;
    public boolean m_bBsAuthen = false;

    public BlueSnapSetup() {
    }
}
