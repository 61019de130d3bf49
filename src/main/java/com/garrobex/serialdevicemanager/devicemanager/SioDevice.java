/*
 * Models one device record: its identity, type, connection state, counters, per-device settings
 * and the timers that handlers attach to it. The constructor fills the identity fields and turns
 * null strings into empty ones, the getters read the public fields, and a few setters write them.
 * setDeviceState stamps both connect times on a change into state 3, and clone copies the record
 * but gives the copy its own ScannerParams.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.hardware.usb.UsbDevice;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.llrp.ReaderConfig;
import com.garrobex.serialdevicemanager.llrp.ReaderType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One known or found device. Device types: 1 SPP, 2 BLE, 3 network, 4 USB, 5 LLRP, 11 HID.
 * States: 0 Disconnected, 1 Fail, 2 Connecting, 3 Connected, 4 Lost, 5 Disconnecting, 6 Trying.
 * toString() answers the address, so SearchableList.get(address) finds the device.
 * The public fields below the getters are the state that only the device handlers change
 * (through SioDeviceAccessorSpp / DeviceAccessSingleton).
 */
public class SioDevice implements Cloneable {

    /**
     * Indexed by state code, so the order must match the codes: position 3 is "Connected", the
     * state that setDeviceState stamps times for.
     */
    private static final String[] STATE_NAME = {
            "Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying..."
    };

    public String m_strName = "";
    public String m_strAddress = "";
    public String m_strSN = "";
    public String m_strBleName = "";
    public String m_strReaderInfo = "";
    public int m_iDeviceType = 0;
    public int m_iBleType = -1;
    public int m_iBtDeviceType = 0;
    public int m_iState = 0;
    /**
     * Defaults to -1. DiscoveringComparator sorts devices by this value, higher first, after it
     * has grouped them by found count.
     */
    public int m_iRssi = -1;
    public int m_iNeedBleName = 0;
    /**
     * IncrementNumFound adds one per call. DiscoveringComparator puts devices with a count above
     * zero first.
     */
    public int m_iNumFound = 0;
    public boolean m_bActive = false;
    public boolean m_bRawMode = false;
    /**
     * DiscoveringComparator uses this as its last tie-break, newest first.
     */
    public long m_lDiscoverTime = 0;
    public long m_lConnectTime = 0;
    public long m_lConnectSessionTime = 0;
    public ScannerParams m_ScannerParams = new ScannerParams();
    public ReaderConfig m_LlrpReaderParams = null;
    public UsbDevice m_UsbDevice = null;

    // state changed only by the device handlers
    public LeDevice m_LeDevice = null;
    public boolean m_bSetupDone = false;
    public boolean m_bGenuine = false;
    public boolean m_bScannerOptionOpened = false;
    public boolean m_bNeedLowBatteryNotif = true;
    public String m_strTagID = null;
    public String m_strSecureToken = "";
    public long m_lScans = 0;
    public int m_iLastBattLevel = -1;
    public int m_iBoundState = 0;
    public int m_iUserIntentState = 0;
    public int m_iStreamMonitorState = 0;
    public int m_iStateChangeBtModeProc = 0;
    public int m_iOldDeviceType = 0;
    public int m_iReadBleNameFailed = 0;
    public TimerTask m_TaskAutoReconnect = null;
    public Timer m_TimerAutoReconnect = null;
    public TimerTask m_TaskFirst = null;
    public Timer m_TimerFirst = null;
    public TimerTask m_TaskStreamMonitor = null;
    public Timer m_TimerStreamMonitor = null;
    public TimerTask m_TaskDeviceSetup = null;
    public Timer m_TimerDeviceSetup = null;

    /**
     * A null name, address or serial becomes an empty string, and needReadBleName is stored as 1
     * or 0. The RSSI and the type codes are stored unchanged.
     */
    public SioDevice(String name, String address, String serialNo, int deviceType, int bleType, boolean needReadBleName, int rssi) {
        m_strName = name == null ? "" : name;
        m_strAddress = address == null ? "" : address;
        m_strSN = serialNo == null ? "" : serialNo;
        m_iDeviceType = deviceType;
        m_iBleType = bleType;
        m_iNeedBleName = needReadBleName ? 1 : 0;
        m_iRssi = rssi;
    }

    public static String getStateString(int state) {
        // State 6 gives "Trying...", while 7 or -1 gives "Unknown(7)" or "Unknown(-1)" instead of
        // an index exception.
        if (state < 0 || state >= STATE_NAME.length)
            return String.format("Unknown(%d)", state);
        return STATE_NAME[state];
    }

    public static String getDeviceTypeString(int type) {
        // Codes 6 to 10 have no name and return "Unknown", as does 0, the default in
        // m_iDeviceType.
        switch (type) {
            case 1: return "SPP";
            case 2: return "BLE";
            case 3: return "Network";
            case 4: return "USB";
            case 5: return "LLRP";
            case 11: return "HID";
            default: return "Unknown";
        }
    }

    public String getDeviceAddr() { return m_strAddress; }
    public String getDeviceName() { return m_strName; }
    public String getDeviceSN() { return m_strSN; }
    public String getBleName() { return m_strBleName; }
    public String getReaderInfo() { return m_strReaderInfo; }
    public String getSecureToken() { return m_strSecureToken; }
    public int getDeviceType() { return m_iDeviceType; }
    public int getDeviceState() { return m_iState; }
    public int getBLEtype() { return m_iBleType; }
    public int getBtDeviceType() { return m_iBtDeviceType; }
    public int getNeedBleName() { return m_iNeedBleName; }
    public int getRSSI() { return m_iRssi; }
    public int getNumFound() { return m_iNumFound; }
    public int getLastBattLevel() { return m_iLastBattLevel; }
    public long getScans() { return m_lScans; }
    public long getConnectTime() { return m_lConnectTime; }
    public long getConnectSessionTime() { return m_lConnectSessionTime; }
    public boolean getActive() { return m_bActive; }
    public boolean getRawMode() { return m_bRawMode; }
    public boolean getSetupDone() { return m_bSetupDone; }
    public boolean getGenuine() { return m_bGenuine; }
    /**
     * Returns false when no ScannerParams is set, so callers need no null check.
     */
    public boolean getDeviceGroup() { return m_ScannerParams != null && m_ScannerParams.bGroup; }
    public ScannerParams getScannerParams() { return m_ScannerParams; }
    public LeDevice getBleDevice() { return m_LeDevice; }
    public UsbDevice getUsbDevice() { return m_UsbDevice; }

    public ReaderConfig getLlrpReaderParams() {
        // The config is created on the first call from the current address. A later change to the
        // address does not update a config that already exists.
        if (m_LlrpReaderParams == null)
            m_LlrpReaderParams = new ReaderConfig(m_strAddress, ReaderType.LLRP);
        return m_LlrpReaderParams;
    }

    public void setDeviceName(String name) { m_strName = name == null ? "" : name; }
    public void setDeviceSN(String sn) { m_strSN = sn == null ? "" : sn; }
    public void setBleName(String bleName) { m_strBleName = bleName == null ? "" : bleName; }
    /**
     * Unlike the other string setters, this one stores null as given.
     */
    public void setReaderInfo(String info) { m_strReaderInfo = info; }
    public void setDeviceType(int type) { m_iDeviceType = type; }
    public void setActive(boolean bActive) { m_bActive = bActive; }
    public void setScannerOptionOpened(boolean bOpened) { m_bScannerOptionOpened = bOpened; }
    public void setUsbDevice(UsbDevice device) { m_UsbDevice = device; }
    public void setUserIntentState(int state) { m_iUserIntentState = state; }

    public void setScannerParams(ScannerParams params) {
        // Stores the reference without copying, so later changes to params show up in this device.
        m_ScannerParams = params;
    }

    /**
     * A change to Connected stamps the connect time (kept in the device DB) and the time of
     * connection in this session (not kept).
     */
    public void setDeviceState(int state) {
        // Only the change into state 3 stamps the times, so a repeated setDeviceState(3) keeps the
        // first times. Going from 0 to 3 sets both fields to the same current time, while going
        // from 3 to 3 leaves them unchanged.
        if (state == 3 && m_iState != 3) {
            m_lConnectTime = System.currentTimeMillis();
            m_lConnectSessionTime = m_lConnectTime;
        }
        m_iState = state;
    }

    public void IncrementNumFound() {
        m_iNumFound++;
    }

    @Override
    public SioDevice clone() {
        try {
            // super.clone copies every field shallowly, so the timers, tasks, LE device, USB
            // device and LLRP config stay shared with the original. Only ScannerParams is
            // replaced, with a new one built from the original's.
            SioDevice dev = (SioDevice) super.clone();
            if (m_ScannerParams != null)
                dev.m_ScannerParams = new ScannerParams(m_ScannerParams);
            return dev;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here.
            return null;
        }
    }

    @Override
    public String toString() {
        // Returns only the address, so two records with the same address give the same string
        // whatever their name or state.
        return m_strAddress;
    }
}
