/*
 * Keeps one LeDevice per address in a concurrent map and runs BLE discovery through the inner
 * BLEScanHandler. ConnectDisconnect removes and disconnects any LeDevice already held for the
 * address before it creates a new one, so a second connect replaces the first link. The
 * package-private on* methods are called by LeDevice; each posts its work to the main looper and
 * forwards it to the DeviceHandler set through setBtHandler, and while none is set these reports
 * are dropped. Scan results and the end of a scan go to the iSdmCallbacksDiscoverBle callbacks.
 */
package com.garrobex.serialdevicemanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDM's BLE side: discovery of BLE devices and the LeDevice of each connected BLE device.
 * What the devices report goes to the device handler (states, progress, BLE name, TruConnect
 * mode) and, for their data, on to the Bluetooth service and the scanner object of the device.
 */
public class BleHandler {
	public boolean bRegistredInService = false;
	public BLEScanHandler mBLEHandler_scan;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private DeviceHandler mBtHandler = null;
	private iSdmCallbacksDiscoverBle mCallbacksDiscover = null;
	private boolean bAutoReConnect = false;
	/**
	 * Keyed by device address; ConnectDisconnect adds and removes entries, while setAutoReConnect
	 * and deinit walk over them.
	 */
	private final Map<String, LeDevice> mDevices = new ConcurrentHashMap<String, LeDevice>();

	public BleHandler(Context context) {
		mContext = context;
		mBLEHandler_scan = new BLEScanHandler();
		// the BLE side needs no service of its own: it is ready at once
		bRegistredInService = true;
	}

	public void setBtHandler(DeviceHandler deviceHandler) {
		mBtHandler = deviceHandler;
	}

	public void setCallbacksDiscover(iSdmCallbacksDiscoverBle callbacks) {
		mCallbacksDiscover = callbacks;
	}

	/**
	 * Applies to devices already in the map and to later connects, where it is ORed with the
	 * per-call flag.
	 */
	public void setAutoReConnect(boolean bAuto) {
		bAutoReConnect = bAuto;
		for (LeDevice le : mDevices.values()) le.bAutoReconnect = bAuto;
	}

	/**
	 * An address with no LeDevice is ignored without a report.
	 */
	public void setDelayBleBlock(String address, int iSet) {
		LeDevice le = mDevices.get(address);
		if (le != null) le.setDelayBleBlock(iSet);
	}

	public void ConnectDisconnect(String address, int iConnect, boolean autoReconnect) {
		SdmHandler.gLogger.putt("BleHandler.ConnectDisconnect [%s] connect=%d auto=%B\n", address, iConnect, autoReconnect);
		// When nothing was held and the call is a disconnect, state 0 is still reported; when a
		// device was held, LeDevice.disconnect reports state 0 itself.
		LeDevice old = mDevices.remove(address);
		if (old != null) {
			old.disconnect();
		} else if (iConnect == 0) {
			onState(address, 0);
		}
		if (iConnect == 0) return;
		// dev is null for an address missing from the device list; the LeDevice is still created,
		// but then no BLE name is requested.
		SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
		LeDevice le = new LeDevice(mContext, this, address);
		mDevices.put(address, le);
		SioDeviceAccessorSpp.getDevice().setBleDevice(dev, le);
		// Auto-reconnect is on when either the call or the handler-wide flag asks for it. If
		// connect fails (no adapter or no GATT object), the entry is dropped and state 1 is
		// reported.
		if (!le.connect(autoReconnect || bAutoReConnect, dev != null && dev.getNeedBleName() > 0)) {
			mDevices.remove(address);
			onState(address, 1);
		}
	}

	/**
	 * Stops any scan and closes every GATT link; each disconnect posts its own state 0 before the
	 * map is emptied.
	 */
	public void deinit() {
		mBLEHandler_scan.stopBLEScan();
		for (LeDevice le : mDevices.values()) le.disconnect();
		mDevices.clear();
	}

	/**
	 * Each on* method posts to the main looper, so DeviceHandler is called only on the main thread
	 * whatever thread LeDevice reports from.
	 */
	void onState(final String address, final int state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBtHandler != null) mBtHandler.setBLEState(address, state);
			}
		});
	}

	void onProcess(final String address, final int process) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBtHandler != null) mBtHandler.setBLEProcess(address, process);
			}
		});
	}

	// all notifications are on: the device counts as connected and gets its settings
	void onConfigured(final String address) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBtHandler == null) return;
				mBtHandler.setBLEState(address, 3);
				mBtHandler.startFirstCommand(address, 1000, true);
			}
		});
	}

	void onData(final String address, final String characteristic, final byte[] value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBtHandler == null) return;
				SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
				// The scanner type is worked out again from the device-list name for each data
				// arrival, and is 0 when the device is not in the list.
				int scannerType = dev != null ? ScannerHandler.detectScannerType(dev.getDeviceName(), true) : 0;
				mBtHandler.sendBleData(address, characteristic, value, scannerType);
			}
		});
	}

	// answ as DeviceHandler.ParseTruBleName takes it: 3 reading, 4 received, 0 failed
	void onBleName(final String address, final int answ, final String name) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A null name (reading or failed cases) is passed as an empty string in one
				// argument and stays null in the last.
				if (mBtHandler != null) mBtHandler.ParseTruBleName(answ, address, name != null ? name : "", name);
			}
		});
	}

	// battery level in percent, as message 125 carries it
	void onBattery(final String address, final int level) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The level goes both as a number and as its text, with -1 in the other number
				// slot.
				if (mBtHandler != null) mBtHandler.SendCmdFromBLE(address, 125, -1, level, String.valueOf(level));
			}
		});
	}

	void onTruConnectMode(final String address, final int mode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only the mode number is passed; the value slot is -1 and the text is null.
				if (mBtHandler != null) mBtHandler.SendCmdFromBLE(address, 211, mode, -1, null);
			}
		});
	}

	/**
	 * BLE discovery; each device found goes to the discovery callbacks (with the filter on, only
	 * devices of known families), the end of a timed scan too.
	 */
	public class BLEScanHandler {
		/**
		 * bScanning lets stopBLEScan report the end only once; a second stop, or a stop after a
		 * failed scan, does nothing.
		 */
		private boolean bScanning = false;
		private boolean bScanFilter = false;
		/**
		 * Posted for timed scans and removed on every start and stop, so an old timeout cannot end
		 * a newer scan.
		 */
		private final Runnable mStopRunnable = new Runnable() {
			@Override
			public void run() {
				stopBLEScan();
			}
		};

		private final ScanCallback mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				String name = device.getName();
				// With the filter on, devices without a name are dropped too, since isKnownName
				// returns false for null.
				if (bScanFilter && !isKnownName(name)) return;
				// A missing scan record is passed on as an empty array, never as null.
				byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];
				SdmHandler.gLogger.putt("BleHandler. found BLE device [%s] %s rssi=%d\n", device.getAddress(), name, result.getRssi());
				if (mCallbacksDiscover != null) mCallbacksDiscover.onFoundBleDevice(device, result.getRssi(), record);
			}

			@Override
			public void onScanFailed(int errorCode) {
				SdmHandler.gLogger.putt("BleHandler. BLE scan failed: %d\n", errorCode);
				// Clearing the flag here means the pending timeout, if any, will not report the
				// end a second time.
				bScanning = false;
				if (mCallbacksDiscover != null) mCallbacksDiscover.onScanBleFinished();
			}
		};

		private boolean isKnownName(String name) {
			if (name == null) return false;
			for (String prefix : ConstantsSdm.BlE_DEVICE_NAME_READ) {
				// Zero-length entries are skipped because they would match every name.
				if (prefix.length() > 0 && name.startsWith(prefix)) return true;
			}
			return ScannerHandler.detectScannerType(name, true) != 0;
		}

		private BluetoothLeScanner getScanner() {
			BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
			// Null when Bluetooth is missing or switched off, which makes startBLEScan return
			// false.
			if (adapter == null || !adapter.isEnabled()) return null;
			return adapter.getBluetoothLeScanner();
		}

		public boolean isScanning() {
			return bScanning;
		}

		public void seScanFilter(boolean bFilter) {
			bScanFilter = bFilter;
		}

		public boolean startBLEScan() {
			return startBLEScan(0);
		}

		// timeout in ms; 0 scans until stopBLEScan
		public boolean startBLEScan(long timeout) {
			BluetoothLeScanner scanner = getScanner();
			if (scanner == null) return false;
			scanner.startScan(mScanCallback);
			bScanning = true;
			// Clearing a pending stop first keeps an earlier timed scan from cutting short a scan
			// started with timeout 0.
			mHandler.removeCallbacks(mStopRunnable);
			if (timeout > 0) mHandler.postDelayed(mStopRunnable, timeout);
			return true;
		}

		public boolean stopBLEScan() {
			mHandler.removeCallbacks(mStopRunnable);
			// When no scan is running it returns false and does not call onScanBleFinished.
			if (!bScanning) return false;
			bScanning = false;
			BluetoothLeScanner scanner = getScanner();
			// With Bluetooth switched off meanwhile, the platform scan is not stopped, but the
			// flag and the finish callback still go through.
			if (scanner != null) scanner.stopScan(mScanCallback);
			if (mCallbacksDiscover != null) mCallbacksDiscover.onScanBleFinished();
			return true;
		}
	}
}
