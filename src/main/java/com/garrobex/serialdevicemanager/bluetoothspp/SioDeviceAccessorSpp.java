/*
 * Gives device handlers one place to read and write SioDevice state: each getter maps a null
 * device to false, 0 or null, and each setter does nothing for a null device, so callers holding a
 * device looked up by address need no null check. Nothing is kept here; every call goes straight
 * to the passed device, and the one shared instance only holds these methods. The timers and tasks
 * are stored in pairs (auto-reconnect, first, stream monitor, device setup), which callers create,
 * schedule and cancel themselves.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads and sets the state of a SioDevice that only the device handlers and the device screens
 * change (connection bookkeeping, timers, genuine flag, BLE link). A null device reads as empty
 * and is not written.
 */
public class SioDeviceAccessorSpp {
	/**
	 * Created on the first getDevice call and kept for the process; the accessor has no instance
	 * fields, so one instance serves every device.
	 */
	private static SioDeviceAccessorSpp instance = null;

	/**
	 * Synchronized so two threads calling first at the same moment still get the same instance.
	 */
	public static synchronized SioDeviceAccessorSpp getDevice() {
		if (instance == null) instance = new SioDeviceAccessorSpp();
		return instance;
	}

	/**
	 * A null device reads as not active, so callers can't tell a missing device from an inactive
	 * one.
	 */
	public boolean getActive(SioDevice dev) { return dev != null && dev.m_bActive; }
	public void setActive(SioDevice dev, boolean bActive) { if (dev != null) dev.m_bActive = bActive; }

	public LeDevice getBleDevice(SioDevice dev) { return dev == null ? null : dev.m_LeDevice; }
	public void setBleDevice(SioDevice dev, LeDevice leDevice) { if (dev != null) dev.m_LeDevice = leDevice; }

	/**
	 * Writes the address field directly, whereas the name, serial number, BLE name, state and
	 * scanner parameter setters go through SioDevice's own methods, so whatever those methods do
	 * still runs.
	 */
	public void setDeviceAddr(SioDevice dev, String addr) { if (dev != null) dev.m_strAddress = addr; }
	public void setDeviceName(SioDevice dev, String name) { if (dev != null) dev.setDeviceName(name); }
	public void setDeviceSN(SioDevice dev, String sn) { if (dev != null) dev.setDeviceSN(sn); }
	public void setBleName(SioDevice dev, String name) { if (dev != null) dev.setBleName(name); }
	public void setDeviceType(SioDevice dev, int type) { if (dev != null) dev.m_iDeviceType = type; }
	public void setDeviceState(SioDevice dev, int state) { if (dev != null) dev.setDeviceState(state); }
	public void setBtDeviceType(SioDevice dev, int type) { if (dev != null) dev.m_iBtDeviceType = type; }
	public void setBLEtype(SioDevice dev, int type) { if (dev != null) dev.m_iBleType = type; }
	/**
	 * Returns 0 for a null device, the same value as a device whose flag is 0.
	 */
	public int getNeedBleName(SioDevice dev) { return dev == null ? 0 : dev.m_iNeedBleName; }
	public void setNeedBleName(SioDevice dev, int iNeed) { if (dev != null) dev.m_iNeedBleName = iNeed; }
	public void setRSSI(SioDevice dev, int rssi) { if (dev != null) dev.m_iRssi = rssi; }
	public void setDiscoverTime(SioDevice dev, long time) { if (dev != null) dev.m_lDiscoverTime = time; }
	public void setScannerParams(SioDevice dev, ScannerParams params) { if (dev != null) dev.setScannerParams(params); }
	public void setUserIntentState(SioDevice dev, int state) { if (dev != null) dev.m_iUserIntentState = state; }

	public void setBattLevel(SioDevice dev, int level) { if (dev != null) dev.m_iLastBattLevel = level; }
	public void setBoundState(SioDevice dev, int state) { if (dev != null) dev.m_iBoundState = state; }
	public void setGenuine(SioDevice dev, boolean bGenuine) { if (dev != null) dev.m_bGenuine = bGenuine; }
	public void setReadBleNameFailed(SioDevice dev, int iFailed) { if (dev != null) dev.m_iReadBleNameFailed = iFailed; }
	public void setScans(SioDevice dev, long scans) { if (dev != null) dev.m_lScans = scans; }
	/**
	 * A null token is stored as an empty string, so m_strSecureToken never becomes null through
	 * this path.
	 */
	public void setSecureToken(SioDevice dev, String token) { if (dev != null) dev.m_strSecureToken = token == null ? "" : token; }
	/**
	 * Only ever sets the flag to true; nothing in this class clears it, so a device stays marked
	 * set up once this is called.
	 */
	public void setSetupDone(SioDevice dev) { if (dev != null) dev.m_bSetupDone = true; }

	public boolean getNeedLowBatteryNotif(SioDevice dev) { return dev != null && dev.m_bNeedLowBatteryNotif; }
	public void setNeedLowBatteryNotif(SioDevice dev, boolean bNeed) { if (dev != null) dev.m_bNeedLowBatteryNotif = bNeed; }
	public boolean getScannerOptionOpened(SioDevice dev) { return dev != null && dev.m_bScannerOptionOpened; }
	public void setScannerOptionOpened(SioDevice dev, boolean bOpened) { if (dev != null) dev.m_bScannerOptionOpened = bOpened; }
	public String getTagID(SioDevice dev) { return dev == null ? null : dev.m_strTagID; }
	public void setTagID(SioDevice dev, String tagID) { if (dev != null) dev.m_strTagID = tagID; }

	public int getStreamMonitorState(SioDevice dev) { return dev == null ? 0 : dev.m_iStreamMonitorState; }
	public void setStreamMonitorState(SioDevice dev, int state) { if (dev != null) dev.m_iStreamMonitorState = state; }
	public int getStateChangeBtModeProc(SioDevice dev) { return dev == null ? 0 : dev.m_iStateChangeBtModeProc; }
	public void setStateChangeBtModeProc(SioDevice dev, int state) { if (dev != null) dev.m_iStateChangeBtModeProc = state; }
	/**
	 * geOldDeviceType is the getter paired with setOldDeviceType and returns 0 for a null device.
	 */
	public int geOldDeviceType(SioDevice dev) { return dev == null ? 0 : dev.m_iOldDeviceType; }
	public void setOldDeviceType(SioDevice dev, int type) { if (dev != null) dev.m_iOldDeviceType = type; }

	/**
	 * Each timer and task setter only replaces the stored reference: a Timer or TimerTask stored
	 * earlier is not cancelled here, so the caller must cancel it before storing a new one or it
	 * keeps running.
	 */
	public TimerTask getTaskAutoReconnect(SioDevice dev) { return dev == null ? null : dev.m_TaskAutoReconnect; }
	public void setTaskAutoReconnect(SioDevice dev, TimerTask task) { if (dev != null) dev.m_TaskAutoReconnect = task; }
	public Timer getTimerAutoReconnect(SioDevice dev) { return dev == null ? null : dev.m_TimerAutoReconnect; }
	public void setTimerAutoReconnect(SioDevice dev, Timer timer) { if (dev != null) dev.m_TimerAutoReconnect = timer; }
	/**
	 * getTaskTimer and setTaskTimer read and write m_TaskFirst, the task that goes with the timer
	 * from getTimerFirst.
	 */
	public TimerTask getTaskTimer(SioDevice dev) { return dev == null ? null : dev.m_TaskFirst; }
	public void setTaskTimer(SioDevice dev, TimerTask task) { if (dev != null) dev.m_TaskFirst = task; }
	public Timer getTimerFirst(SioDevice dev) { return dev == null ? null : dev.m_TimerFirst; }
	public void setTimerFirst(SioDevice dev, Timer timer) { if (dev != null) dev.m_TimerFirst = timer; }
	public TimerTask getTaskStreamMonitor(SioDevice dev) { return dev == null ? null : dev.m_TaskStreamMonitor; }
	public void setTaskStreamMonitor(SioDevice dev, TimerTask task) { if (dev != null) dev.m_TaskStreamMonitor = task; }
	public Timer getTimerStreamMonitor(SioDevice dev) { return dev == null ? null : dev.m_TimerStreamMonitor; }
	public void setTimerStreamMonitor(SioDevice dev, Timer timer) { if (dev != null) dev.m_TimerStreamMonitor = timer; }
	/**
	 * getTaskSetup pairs with setTaskDeviceSetup; both use m_TaskDeviceSetup.
	 */
	public TimerTask getTaskSetup(SioDevice dev) { return dev == null ? null : dev.m_TaskDeviceSetup; }
	public void setTaskDeviceSetup(SioDevice dev, TimerTask task) { if (dev != null) dev.m_TaskDeviceSetup = task; }
	public Timer getTimerDeviceSetup(SioDevice dev) { return dev == null ? null : dev.m_TimerDeviceSetup; }
	public void setTimerDeviceSetup(SioDevice dev, Timer timer) { if (dev != null) dev.m_TimerDeviceSetup = timer; }
}
