/*
 * Wraps the GATT connection of one address. GATT callbacks are re-posted to the main looper, where
 * the state fields and queues are updated. After a connect, services are discovered,
 * ConfigBLEdevice chooses a service type and queues CCCD writes, and writeNextDescriptor sends
 * them one at a time, each onDescriptorWrite starting the next; when the queue runs empty the
 * device is marked configured, its name is read if asked for, and BleHandler.onConfigured is
 * called. Data writes go one at a time through mWriteQueue when no block delay is set, or are
 * timed with postDelayed otherwise. onValue sends received values on by characteristic UUID.
 */
package com.garrobex.serialdevicemanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garrobex.scanners.DISTOLeicaScanner;
import com.garrobex.scanners.Probe;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * One BLE device of the SDM: its GATT connection, the discovery of its services, notifications
 * switched on for every notifying characteristic, writes in blocks of at most the maximum block
 * size and reads. What the device sends (notifications and read results) goes to the Bluetooth
 * service as characteristic UUID text plus value, through the device handler; connection states
 * go to the device handler.
 */
public class LeDevice {
	// TruConnect serial stream service (command/stream mode switch)
	static final UUID TRUCONNECT_SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
	static final UUID TRUCONNECT_RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
	static final UUID TRUCONNECT_MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
	/**
	 * Standard GATT Device Name characteristic; its value is handled as the BLE name in onValue.
	 */
	static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor, written to switch notifications or
	 * indications on.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard GATT Battery Level characteristic; its first byte is reported as a percentage.
	 */
	public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

	// service types: -1 none found, 0 TruConnect stream, 7 DISTO, 8 PosiTector
	public static final int BLE_SERVICE_NONE = -1;
	public static final int BLE_SERVICE_TRUCONNECT = 0;
	public static final int BLE_SERVICE_DISTO = 7;
	public static final int BLE_SERVICE_POSITECTOR = 8;

	private final Context mContext;
	private final BleHandler mBleHandler;
	private final String mAddress;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BluetoothGatt mGatt = null;
	private boolean bConfigured = false;
	private boolean bConnected = false;
	private boolean bUserDisconnect = false;
	/**
	 * Package-private: set by connect and by BleHandler.setAutoReconnect.
	 */
	boolean bAutoReconnect = false;
	/**
	 * Only changes how received values are logged; the data is passed on either way.
	 */
	private boolean bGenuine = false;
	private int mServiceType = BLE_SERVICE_NONE;
	/**
	 * 20 bytes is the payload of the default ATT MTU of 23; zero or less sends the whole buffer as
	 * one block.
	 */
	private int mMaxBleBlock = 20;
	private int mDelayBleBlock = 0;
	private int mExternalCmdMode = 0;
	private boolean bNeedBleName = false;
	/**
	 * GATT allows one outstanding operation at a time, so these wait and go out one per
	 * onDescriptorWrite.
	 */
	private final LinkedList<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<BluetoothGattDescriptor>();
	/**
	 * Blocks waiting while a characteristic write is in flight (bWriting).
	 */
	private final LinkedList<Pair<BluetoothGattCharacteristic, byte[]>> mWriteQueue = new LinkedList<Pair<BluetoothGattCharacteristic, byte[]>>();
	private boolean bWriting = false;

	LeDevice(Context context, BleHandler bleHandler, String address) {
		mContext = context;
		mBleHandler = bleHandler;
		mAddress = address;
	}

	boolean connect(boolean autoReconnect, boolean needBleName) {
		bAutoReconnect = autoReconnect;
		bNeedBleName = needBleName;
		bUserDisconnect = false;
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		if (adapter == null) return false;
		BluetoothDevice device = adapter.getRemoteDevice(mAddress);
		SdmHandler.gLogger.putt("LeDevice.connect [%s] autoReconnect=%B\n", mAddress, autoReconnect);
		// autoConnect false asks for a direct connect; after a loss, reconnecting is done by hand
		// in onConnectionStateChange. True here only means a GATT object exists; the outcome
		// arrives later in the callback.
		mGatt = device.connectGatt(mContext, false, mGattCallback);
		return mGatt != null;
	}

	void disconnect() {
		SdmHandler.gLogger.putt("LeDevice.disconnect [%s]\n", mAddress);
		// Set first so that a disconnect callback arriving afterwards neither reports a state nor
		// reconnects.
		bUserDisconnect = true;
		bConfigured = false;
		mWriteQueue.clear();
		bWriting = false;
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
		bConnected = false;
		// State 0 is reported even when no link existed.
		mBleHandler.onState(mAddress, 0);
	}

	public boolean isConfigured() {
		return bConfigured;
	}

	public int getBLEserviseType() {
		return mServiceType;
	}

	public void setGenuine(String address, boolean genuine) {
		SdmHandler.gLogger.putt("LeDevice.setGenuine [%s]: %B\n", address, genuine);
		bGenuine = genuine;
	}

	public void setMaxBleBlock(int iBlocks) {
		mMaxBleBlock = iBlocks;
	}

	void setDelayBleBlock(int iDelay) {
		mDelayBleBlock = iDelay;
	}

	public void setExternalCmdMode(int iCmdMode) {
		mExternalCmdMode = iCmdMode;
	}

	/**
	 * Returns the first match over the services in discovery order; nothing is found before
	 * service discovery has run.
	 */
	private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
		if (mGatt == null) return null;
		for (BluetoothGattService service : mGatt.getServices()) {
			BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
			if (c != null) return c;
		}
		return null;
	}

	/**
	 * Switches on the notifications of the device's characteristics; when all are on the device is
	 * configured and reported connected.
	 */
	public void ConfigBLEdevice() {
		if (mGatt == null) return;
		SdmHandler.gLogger.putt("LeDevice.ConfigBLEdevice [%s]\n", mAddress);
		mBleHandler.onProcess(mAddress, 2);
		// Checked in order DISTO command characteristic, PosiTector service, TruConnect service; a
		// device that offers several gets the first match, and none leaves -1.
		mServiceType = BLE_SERVICE_NONE;
		if (findCharacteristic(UUID.fromString(DISTOLeicaScanner.DISTO_CHARACTERISTIC_COMMAND)) != null) {
			mServiceType = BLE_SERVICE_DISTO;
		} else if (mGatt.getService(UUID.fromString(Probe.UUID_SERV)) != null) {
			mServiceType = BLE_SERVICE_POSITECTOR;
		} else if (mGatt.getService(TRUCONNECT_SERVICE) != null) {
			mServiceType = BLE_SERVICE_TRUCONNECT;
		}
		mDescriptorQueue.clear();
		for (BluetoothGattService service : mGatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				int props = c.getProperties();
				// Characteristics that can neither notify nor indicate are skipped; one without a
				// CCCD is switched on locally but nothing is queued for it.
				if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0)
					continue;
				mGatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor d = c.getDescriptor(CCCD);
				if (d != null) {
					// Notification is chosen when a characteristic can do both.
					d.setValue((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
							? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					mDescriptorQueue.add(d);
				}
			}
		}
		// With an empty queue this marks the device configured straight away.
		writeNextDescriptor();
	}

	private void writeNextDescriptor() {
		if (mGatt == null) return;
		BluetoothGattDescriptor d = mDescriptorQueue.poll();
		if (d != null) {
			// A descriptor write refused at once is skipped and the next one tried, so one refusal
			// does not stall configuration.
			if (!mGatt.writeDescriptor(d)) writeNextDescriptor();
			return;
		}
		// The guard makes onConfigured fire once per configuration; disconnects reset it so a
		// reconnect configures again.
		if (!bConfigured) {
			bConfigured = true;
			SdmHandler.gLogger.putt("LeDevice. configured [%s] service type %d\n", mAddress, mServiceType);
			if (bNeedBleName) {
				BluetoothGattCharacteristic nameChar = findCharacteristic(DEVICE_NAME);
				if (nameChar != null) {
					// State 3 is announced before the read; onValue later reports 4 with the name,
					// or a failed read reports 0. Without the characteristic no name report is
					// made.
					mBleHandler.onBleName(mAddress, 3, null);
					mGatt.readCharacteristic(nameChar);
				}
			}
			mBleHandler.onConfigured(mAddress);
		}
	}

	/**
	 * Writes to the device. The DISTO takes its commands on its command characteristic, the
	 * PosiTector takes reading enable/disable (commands 1, 2) and the power-off reset (3) on their
	 * own characteristics, a serial-stream device takes the bytes on its receive characteristic.
	 */
	public int writeData(byte[] data, int cmdNr) {
		// 1 means nothing was queued; 0 means the blocks were queued or scheduled, not that they
		// reached the device.
		if (mGatt == null || data == null) return 1;
		BluetoothGattCharacteristic c;
		switch (mServiceType) {
			case BLE_SERVICE_DISTO:
				c = findCharacteristic(UUID.fromString(DISTOLeicaScanner.DISTO_CHARACTERISTIC_COMMAND));
				break;
			case BLE_SERVICE_POSITECTOR:
				// Any cmdNr other than 3, including 1 and 2, uses the reading-enable
				// characteristic.
				c = findCharacteristic(UUID.fromString(cmdNr == 3 ? Probe.UUID_reset_poweroff : Probe.UUID_reading_enable));
				break;
			default:
				// Used both for TruConnect and for no service found; in the second case the lookup
				// normally finds nothing and 1 is returned.
				c = findCharacteristic(TRUCONNECT_RX);
				break;
		}
		if (c == null) {
			SdmHandler.gLogger.putt("LeDevice.writeData [%s]: no characteristic to write\n", mAddress);
			return 1;
		}
		// For example 45 bytes with a block of 20 give blocks 0-19, 20-39 and 40-44.
		int iBlock = mMaxBleBlock > 0 ? mMaxBleBlock : data.length;
		for (int i = 0; i < data.length; i += iBlock) {
			final byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + iBlock));
			final BluetoothGattCharacteristic cWrite = c;
			// Block n waits n times mDelayBleBlock ms, so with 30 the 45-byte example goes out at
			// 0, 30 and 60 ms; these timed writes bypass the queue and do not wait for
			// onCharacteristicWrite.
			int delay = (i / iBlock) * mDelayBleBlock;
			if (mDelayBleBlock == 0) {
				mWriteQueue.add(new Pair<BluetoothGattCharacteristic, byte[]>(cWrite, part));
			} else if (delay == 0) {
				writeCharacteristic(cWrite, part);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						writeCharacteristic(cWrite, part);
					}
				}, delay);
			}
		}
		// Starts the queue only when no write is in flight; otherwise the next
		// onCharacteristicWrite carries it on.
		if (!bWriting) writeNextBlock();
		return 0;
	}

	private void writeNextBlock() {
		Pair<BluetoothGattCharacteristic, byte[]> p;
		// A block refused at once is dropped and the next tried; bWriting stays true while one
		// write is pending.
		while ((p = mWriteQueue.poll()) != null) {
			if (mGatt == null) {
				mWriteQueue.clear();
				break;
			}
			// The value is set just before each write because all blocks share one characteristic
			// object.
			p.first.setValue(p.second);
			if (mGatt.writeCharacteristic(p.first)) {
				bWriting = true;
				return;
			}
		}
		bWriting = false;
	}

	private void writeCharacteristic(BluetoothGattCharacteristic c, byte[] part) {
		if (mGatt == null) return;
		c.setValue(part);
		mGatt.writeCharacteristic(c);
	}

	/**
	 * Requests a read of the characteristic given by its UUID text; the value arrives like a
	 * notification. 0 when the read was started.
	 */
	public int readCharacteristic(String address, String uuid) {
		BluetoothGattCharacteristic c = null;
		try {
			// A malformed UUID text throws IllegalArgumentException, which is logged and leaves c
			// null, so 1 is returned.
			c = findCharacteristic(UUID.fromString(uuid));
		} catch (IllegalArgumentException e) {
			SdmHandler.gLogger.putt("LeDevice.readCharacteristic [%s] bad UUID %s\n", address, uuid);
		}
		if (c == null || mGatt == null) return 1;
		return mGatt.readCharacteristic(c) ? 0 : 1;
	}

	/**
	 * TruConnect mode: 0 stream, 1 command. 0 when the write went out.
	 */
	public int writeMode(int iMode) {
		BluetoothGattCharacteristic c = findCharacteristic(TRUCONNECT_MODE);
		if (c == null || mGatt == null) return 1;
		// Mode 1 writes byte 3; any other value writes byte 1.
		c.setValue(new byte[]{(byte) (iMode == 1 ? 3 : 1)});
		return mGatt.writeCharacteristic(c) ? 0 : 1;
	}

	public void readMode() {
		BluetoothGattCharacteristic c = findCharacteristic(TRUCONNECT_MODE);
		if (c != null && mGatt != null) mGatt.readCharacteristic(c);
	}

	private void onValue(BluetoothGattCharacteristic c, byte[] value) {
		if (value == null) return;
		UUID uuid = c.getUuid();
		if (DEVICE_NAME.equals(uuid)) {
			// Decoded with the platform default charset; trim also strips trailing NUL padding and
			// spaces.
			String name = new String(value).trim();
			mBleHandler.onBleName(mAddress, 4, name);
			return;
		}
		if (UUID.fromString(BATTERY_LEVEL).equals(uuid)) {
			// Masked to unsigned, so a byte 0xFF reports 255 instead of -1.
			if (value.length > 0) mBleHandler.onBattery(mAddress, value[0] & 0xFF);
			return;
		}
		if (TRUCONNECT_MODE.equals(uuid)) {
			// The mode byte is passed signed; an empty value gives -1.
			mBleHandler.onTruConnectMode(mAddress, value.length > 0 ? value[0] : -1);
			return;
		}
		if (!bGenuine) {
			SdmHandler.gLogger.putt("LeDevice.value [%s] %s: %s\n", mAddress, uuid, "Unlicensed SDM.");
		} else {
			SdmHandler.gLogger.putt("LeDevice.value [%s] %s:\n", mAddress, uuid);
			SdmHandler.gLogger.putHex(value);
		}
		// The UUID text is lower-cased with Locale.US so its form does not depend on the device
		// locale.
		mBleHandler.onData(mAddress, uuid.toString().toLowerCase(Locale.US), value);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SdmHandler.gLogger.putt("LeDevice.onConnectionStateChange [%s] status=%d state=%d\n", mAddress, status, newState);
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						bConnected = true;
						mBleHandler.onProcess(mAddress, 1);
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// Taken before clearing so a lost link (state 4) can be told from a
						// connect that never came up (state 1).
						boolean bWasConnected = bConnected;
						bConnected = false;
						bConfigured = false;
						mWriteQueue.clear();
						bWriting = false;
						if (bUserDisconnect) return;
						// lost, or the connection never came up
						mBleHandler.onState(mAddress, bWasConnected ? 4 : 1);
						// Reconnects only after a real loss with auto-reconnect on and the GATT
						// object still open; state 6 is reported first, and connect reuses the
						// same GATT object and callback.
						if (bWasConnected && bAutoReconnect && mGatt != null) {
							mBleHandler.onState(mAddress, 6);
							mGatt.connect();
						}
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SdmHandler.gLogger.putt("LeDevice.onServicesDiscovered [%s] status=%d\n", mAddress, status);
					// a device still pairing is configured when the bond is made (DeviceHandler.SetBoundState)
					if (mGatt != null && mGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) return;
					ConfigBLEdevice();
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
						// the device wants a bond first; when it is made DeviceHandler.SetBoundState configures again
						SdmHandler.gLogger.putt("LeDevice [%s]: bonding needed\n", mAddress);
						// Clearing stops the remaining CCCD writes; ConfigBLEdevice rebuilds the
						// queue from scratch when it is called again.
						mDescriptorQueue.clear();
						gatt.getDevice().createBond();
						return;
					}
					// Any other status, success or failure, moves on to the next descriptor.
					writeNextDescriptor();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The status is not checked, and any completed write, including timed blocks
					// and mode writes, moves the queue on.
					writeNextBlock();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
			// The value is taken on the callback thread because the shared characteristic object
			// may hold a newer value by the time the posted runnable runs.
			final byte[] value = c.getValue();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onValue(c, value);
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
			final byte[] value = c.getValue();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Failed reads are dropped, except the name read, which answers its pending
					// state 3 with 0.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						onValue(c, value);
					} else if (DEVICE_NAME.equals(c.getUuid())) {
						mBleHandler.onBleName(mAddress, 0, null);
					}
				}
			});
		}
	};
}
