/*
 * Runs a bound Android service that turns DeviceHandler's numbered messages into device
 * connections and scanner commands, and turns bytes from RFCOMM sockets, USB readers and forwarded
 * BLE packets into scanner input. Incoming work is copied and posted to a main-looper Handler, so
 * message processing, scanner creation and byte delivery happen on the main thread. Socket
 * connect, read and accept block on their own threads. Four address-keyed maps hold the shared
 * state: scanner, SPP link, raw-mode flag and USB path. SPP and USB connects replace the address's
 * scanner, post state 2 and then start the transport, while scanner writes are routed by whichever
 * map holds the address.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garrobex.scanners.BlueSnapScanner;
import com.garrobex.scanners.EUAScanner;
import com.garrobex.scanners.Scanner;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerFactory;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.scanners.TagReaderScanner;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDM's Bluetooth service. DeviceHandler binds it and hands it its messages (IncomingProc);
 * the service owns the SPP links (RFCOMM sockets), keeps one scanner object per connected device,
 * feeds it the bytes of its link (or the BLE packets DeviceHandler passes on) and sends the
 * scanner's commands. What the scanners and links report goes back to DeviceHandler through
 * BtServiceCmdHandlerInterface, always on the main thread.
 */
public class BluetoothService extends Service implements ScannerCallbacks {

	/**
	 * The same UUID is used to open outgoing RFCOMM sockets and to publish the listening service
	 * record.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IBinder mBinder = new BTServiceBinder();
	/**
	 * Main-looper handler that serialises the service's work: processMessage, byte delivery and
	 * callbacks to DeviceHandler run here in posting order, never on the socket threads.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// bytes (112, arg1 = count) and states (113) of the USB readers opened for a connect
	private final Handler mUsbHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String address = msg.getData().getString("address");
			if (msg.what == ConstantsUSB.MSG_RECEIVE_DATA) {
				byte[] bytes = msg.getData().getByteArray("data");
				// arg1 is the valid byte count, so the bundle array is trimmed to it; e.g. a
				// 64-byte array with arg1 = 10 delivers 10 bytes, and an arg1 above the length
				// keeps the whole array.
				if (bytes != null) deliverData(address, Arrays.copyOf(bytes, Math.min(msg.arg1, bytes.length)));
			} else if (msg.what == ConstantsUSB.MSG_CONNECTION_STATUS) {
				// arg1 of a USB status message is passed on unchanged as the state number.
				postState(address, msg.arg1);
			}
		}
	};
	/**
	 * Null until SetDeviceHandlerInterface is called; toDeviceHandler drops every message while it
	 * is null.
	 */
	private BtServiceCmdHandlerInterface mDHInterface = null;
	/**
	 * Where null, the service itself serves as the Context for scanners, SioUSB and the Bluetooth
	 * manager.
	 */
	private Context mContext = null;

	/**
	 * ConcurrentHashMap because link threads read and remove entries of mLinks while the main
	 * thread changes the maps; it rejects null keys, which is why callers test the address for
	 * null first.
	 */
	private final Map<String, Scanner> mScanners = new ConcurrentHashMap<String, Scanner>();
	private final Map<String, SppLink> mLinks = new ConcurrentHashMap<String, SppLink>();
	/**
	 * Set by message 152; an absent entry counts as not raw, and a raw address has its bytes
	 * forwarded as 112 instead of parsed.
	 */
	private final Map<String, Boolean> mRawMode = new ConcurrentHashMap<String, Boolean>();
	// USB path of each USB reader connected through SioUSB, by address
	private final Map<String, String> mUsbPaths = new ConcurrentHashMap<String, String>();
	/**
	 * Incremented before each ScannerFactory call, so scanners get ids 1, 2, 3 in creation order;
	 * it is only changed on the main thread.
	 */
	private int mScannerId = 0;
	private AcceptThread mAcceptThread = null;

	public class BTServiceBinder extends Binder {
		/**
		 * Returns the running instance itself, so a bound client in the same process calls the
		 * public methods directly.
		 */
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	/**
	 * One RFCOMM link: connects, then reads until the link ends.
	 */
	private class SppLink extends Thread {
		final String mAddress;
		/**
		 * Null for an outgoing link, which run() then creates and connects; an accepted link
		 * arrives with its socket already open and goes straight to the streams.
		 */
		BluetoothSocket mSocket;
		InputStream mIn = null;
		OutputStream mOut = null;
		/**
		 * bConnected tells a failure apart as a lost live link (4) or a failed connect (1);
		 * bUserClose marks a local close, so the IOException it causes ends the thread without
		 * posting a state.
		 */
		volatile boolean bConnected = false;
		volatile boolean bUserClose = false;

		SppLink(String address, BluetoothSocket socket) {
			mAddress = address;
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				if (mSocket == null) {
					BluetoothAdapter adapter = getAdapter();
					if (adapter == null) throw new IOException("no Bluetooth adapter");
					// An ongoing discovery slows RFCOMM connection setup, so it is cancelled
					// before connecting.
					adapter.cancelDiscovery();
					BluetoothDevice device = adapter.getRemoteDevice(mAddress);
					mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Blocks this thread until the link is up or connecting fails with
					// IOException.
					mSocket.connect();
					// A disconnect that arrived during the blocking connect has already removed
					// this link from mLinks, so the new socket is closed and the thread ends
					// quietly.
					if (bUserClose) {
						closeSocket();
						return;
					}
				}
				mIn = mSocket.getInputStream();
				mOut = mSocket.getOutputStream();
				// Set once both streams are open; connectDisconnect uses it to answer a repeated
				// connect with state 3 instead of opening a second link.
				bConnected = true;
				SdmHandler.gLogger.putt("BluetoothService. SPP link connected [%s]\n", mAddress);
				postState(mAddress, 3);
				byte[] buffer = new byte[1024];
				// read() blocks, so setting bUserClose alone does not stop the loop; closeSocket
				// makes the pending read throw, and the catch returns because the close was
				// requested.
				while (!bUserClose) {
					int iLen = mIn.read(buffer);
					if (iLen < 0) throw new IOException("end of stream");
					// The buffer is reused by the next read while delivery happens later on the
					// main thread, so each chunk is copied; a 0-byte read delivers nothing.
					if (iLen > 0) deliverData(mAddress, Arrays.copyOf(buffer, iLen));
				}
			} catch (IOException e) {
				SdmHandler.gLogger.putt("BluetoothService. SPP link [%s] ends: %s\n", mAddress, e.getMessage());
				// A requested close posts nothing here; connectDisconnect posts its own states,
				// closeAll none.
				if (bUserClose) return;
				closeSocket();
				// A newer link for the same address may already sit in mLinks after a repeated
				// connect, so only this exact link is removed.
				if (mLinks.get(mAddress) == this) mLinks.remove(mAddress);
				// a link that never came up failed, one that was up is lost
				postState(mAddress, bConnected ? 4 : 1);
			}
		}

		/**
		 * synchronized so commands from different threads are written and flushed whole, one after
		 * another; before the streams exist the bytes are dropped, and a failed write is only
		 * logged.
		 */
		synchronized void write(byte[] data) {
			if (mOut == null) return;
			try {
				mOut.write(data);
				mOut.flush();
			} catch (IOException e) {
				SdmHandler.gLogger.putt("BluetoothService. write [%s] failed: %s\n", mAddress, e.getMessage());
			}
		}

		/**
		 * Closing the socket also unblocks a pending connect or read in run().
		 */
		void closeSocket() {
			try {
				if (mIn != null) mIn.close();
				if (mOut != null) mOut.close();
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				SdmHandler.gLogger.putt("BluetoothService. close [%s]: %s\n", mAddress, e.getMessage());
			}
		}
	}

	/**
	 * Waits for a device that connects to this phone (message 133).
	 */
	private class AcceptThread extends Thread {
		BluetoothServerSocket mServerSocket = null;
		/**
		 * volatile because cancel() runs on the main thread while run() checks the flag.
		 */
		volatile boolean bStop = false;

		@Override
		public void run() {
			try {
				BluetoothAdapter adapter = getAdapter();
				if (adapter == null) return;
				mServerSocket = adapter.listenUsingRfcommWithServiceRecord("SerialDeviceManager", SPP_UUID);
				while (!bStop) {
					// Blocks until a device connects; cancel() closes the server socket, which
					// makes accept() throw and ends the loop through the catch.
					final BluetoothSocket socket = mServerSocket.accept();
					final BluetoothDevice device = socket.getRemoteDevice();
					final String address = device.getAddress();
					final String name = device.getName();
					SdmHandler.gLogger.putt("BluetoothService. incoming connection [%s] %s\n", address, name);
					// Map and scanner changes are handed to the main thread, where all other
					// scanner creation happens, while this thread goes back to accept().
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Reports the incoming device to DeviceHandler as 133 with arg1 3 and
							// its name under "string", before the link can deliver any bytes.
							Message msg = Message.obtain(null, 133, 3, -1);
							Bundle bundle = new Bundle();
							bundle.putString("address", address);
							bundle.putString("string", name);
							msg.setData(bundle);
							toDeviceHandler(msg);
							createScanner(address, name, false);
							// The link wraps the open socket, so run() skips connecting and starts
							// reading at once with a non-BLE scanner already in place.
							SppLink link = new SppLink(address, socket);
							mLinks.put(address, link);
							link.start();
						}
					});
				}
			} catch (IOException e) {
				SdmHandler.gLogger.putt("BluetoothService. wait for connection ends: %s\n", e.getMessage());
			}
		}

		void cancel() {
			bStop = true;
			try {
				// Closing is what unblocks accept(); the flag alone would only be seen after the
				// next connection.
				if (mServerSocket != null) mServerSocket.close();
			} catch (IOException e) {
				SdmHandler.gLogger.putt("BluetoothService. server socket close: %s\n", e.getMessage());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		closeAll();
		super.onDestroy();
	}

	public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface dhInterface) {
		mDHInterface = dhInterface;
	}

	public void SetContext(Context context) {
		mContext = context;
	}

	/**
	 * ConcurrentHashMap throws on a null key, so a null address is answered with null here.
	 */
	public ScannerHandler getScanner(String address) {
		if (address == null) return null;
		return mScanners.get(address);
	}

	/**
	 * Messages from DeviceHandler; they are carried out on the main thread, in order.
	 */
	public void IncomingProc(Message msg) {
		// The caller may recycle the original once this returns while processMessage runs later,
		// so a copy is posted.
		final Message msgCopy = Message.obtain(msg);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				processMessage(msgCopy);
			}
		});
	}

	/**
	 * Copies the given bundle; address always overwrites the copy's entry, while str is added only
	 * where the bundle has no "string" yet.
	 */
	public void sendDataToClients(int what, String address, int arg1, int arg2, String str, Bundle bundle) {
		Message msg = Message.obtain(null, what, arg1, arg2);
		Bundle data = bundle != null ? new Bundle(bundle) : new Bundle();
		data.putString("address", address);
		if (str != null && !data.containsKey("string")) data.putString("string", str);
		msg.setData(data);
		toDeviceHandler(msg);
	}

	private void processMessage(Message msg) {
		Bundle data = msg.getData();
		String address = data.getString("address");
		// Looked up once before the switch; case 160 reads its replacement back from the map
		// instead.
		Scanner scanner = address != null ? mScanners.get(address) : null;
		SdmHandler.gLogger.putt("BluetoothService.IncomingProc [%s]: %d\n", address, msg.what);
		switch (msg.what) {
			case 100:
				SdmHandler.gLogger.putt("BluetoothService. client registered\n");
				break;
			case 101:
				SdmHandler.gLogger.putt("BluetoothService. client unregistered\n");
				// Unregistering closes every link, USB reader and scanner, as onDestroy does.
				closeAll();
				break;
			case 102:
				// A type 4 device that is not a Welvavex device takes the SioUSB path, with
				// ble_name as its USB path; Welvavex devices go through connectDisconnect.
				if (data.getInt("device_type") == 4 && !isWelvavexUsb(address)) {
					connectDisconnectUsb(address, data.getString("name"), data.getString("ble_name"), msg.arg1);
					break;
				}
				connectDisconnect(address, data.getString("name"), data.getInt("device_type"), msg.arg1);
				break;
			case 103: {
				byte[] cmd = data.getByteArray("data");
				// The bytes are routed exactly as a scanner's own write would be, with arg1 as the
				// command number.
				if (cmd != null) onScannerWrite(address, cmd, msg.arg1);
				break;
			}
			case 112:
			case 115:
				// BLE bytes go to the address's scanner; with no scanner, or for non-BLE messages,
				// the message is forwarded unchanged.
				if (data.getBoolean("ble_service") && scanner != null) {
					byte[] bleData = data.getByteArray("data");
					if (bleData != null) deliverData(address, bleData);
				} else {
					toDeviceHandler(msg);
				}
				break;
			case 120:
				if (scanner != null) {
					// Parameters are applied before startConfig so it sends the configuration just
					// received.
					scanner.setScannerParams(paramsFromBundle(data));
					scanner.startConfig();
				}
				break;
			case 108:
				// a BLE device reports its battery level when asked (and then on each change)
				if (data.getBoolean("show_batt")) {
					// The BLE device is found through the device-list entry for this address; if
					// there is none, the request is ignored.
					LeDevice le = SioDeviceAccessorSpp.getDevice().getBleDevice(DeviceListSingleton.getInstance().getDevice(address));
					if (le != null) le.readCharacteristic(address, LeDevice.BATTERY_LEVEL);
				}
				break;
			case 1145:
				// setCModeLocal gets true only for arg2 of 1; only an EUAScanner takes this
				// command.
				if (scanner instanceof EUAScanner) ((EUAScanner) scanner).setCModeLocal(msg.arg2 == 1);
				break;
			case 122:
				if (scanner != null) scanner.triggerScan();
				break;
			case 126:
				if (scanner != null) scanner.writeEPC(data.getString("tag"));
				break;
			case 128:
				if (scanner != null) scanner.writeUserData(data.getString("tag"), data.getString("user_data"), data.getInt("offset"));
				break;
			case 148:
				if (scanner != null) scanner.readUserData(data.getString("tag"), data.getInt("offset"), data.getInt("length"));
				break;
			case 151:
				if (scanner != null) scanner.writeNDEFMessage(data.getString("id"), data.getByteArray("ndef_data"), data.getInt("offset"));
				break;
			case 202:
				if (scanner != null) scanner.writeNDEFMessageWithReadCheck(data.getString("id"), data.getByteArray("ndef_data"), data.getInt("offset"));
				break;
			case 209:
				if (scanner != null) scanner.writeAFI(data.getByte("afi"));
				break;
			case 104:
				if (scanner != null) scanner.startTagSearching();
				break;
			case 105:
				if (scanner != null) scanner.stopSearching();
				break;
			case 157:
				if (scanner != null) scanner.stopWriteEPC();
				break;
			case 124:
				if (scanner != null) scanner.setTime();
				break;
			case 149:
				// Family-specific commands are applied only when the current scanner is of that
				// class, and ignored otherwise.
				if (scanner instanceof TagReaderScanner) ((TagReaderScanner) scanner).lockTag(data.getString("payload"));
				break;
			case 208:
				if (scanner instanceof TagReaderScanner) ((TagReaderScanner) scanner).writeNDX(data.getString("ndx"));
				break;
			case 164:
				if (scanner instanceof TagReaderScanner) ((TagReaderScanner) scanner).sendContactlessConfig();
				break;
			case 165:
				if (scanner instanceof TagReaderScanner) ((TagReaderScanner) scanner).readContactlessConfig();
				break;
			case 155:
				if (scanner instanceof BlueSnapScanner) ((BlueSnapScanner) scanner).setupBlueSnap(data.getString("remote_addr"), data.getString("pin"),
						data.getBoolean("auto_connect"), data.getBoolean("authen"));
				break;
			case 182:
				if (scanner instanceof BlueSnapScanner) ((BlueSnapScanner) scanner).setRTSline(data.getInt("cmd"), data.getInt("ms"));
				break;
			case 183:
				if (scanner instanceof BlueSnapScanner) ((BlueSnapScanner) scanner).sendITagCmd(data.getInt("cmd"), data.getInt("param"));
				break;
			case 160: {
				// a renamed device (e.g. the device attached to a BlueSnap) gets the driver of its new name
				String newName = data.getString("name");
				// Only a real name change rebuilds the scanner; it counts as BLE when the address
				// has neither an SPP link nor a USB path.
				if (scanner != null && newName != null && !newName.equals(scanner.getDeviceName())) {
					ScannerParams params = scanner.scan_params;
					createScanner(address, newName, !mLinks.containsKey(address) && !mUsbPaths.containsKey(address));
					// createScanner released the old scanner, so its params were saved beforehand
					// and are set on the new one.
					mScanners.get(address).setScannerParams(params);
				}
				break;
			}
			case 133:
				waitForConnection(data.getBoolean("start_stop"));
				break;
			case 144: {
				// a device connected under a generic name gets its family's driver once its BLE name tells it
				String bleName = data.getString("ble_name");
				// Only a plain Scanner instance is replaced, and only when detectScannerType
				// returns a non-zero type for the BLE name; the new BLE scanner starts with
				// default parameters.
				if (scanner != null && bleName != null && scanner.getClass() == Scanner.class
						&& ScannerHandler.detectScannerType(bleName, true) != 0)
					createScanner(address, bleName, true);
				break;
			}
			case 145:
				if (scanner != null) scanner.setConstantRead(msg.arg2 == 1);
				break;
			case 152:
				// Takes effect for the next chunk, since deliverData reads the flag each time.
				if (address != null) mRawMode.put(address, data.getBoolean("rawmode"));
				break;
			case 153:
				if (scanner != null) {
					// Answers as message 154 with the scanner's current start and action bytes;
					// nothing is sent without a scanner.
					Message msgFlags = Message.obtain(null, 154);
					Bundle bundle = new Bundle();
					bundle.putString("address", address);
					bundle.putInt("start_byte", scanner.getStartByte());
					bundle.putInt("action_byte", scanner.getActionByte());
					msgFlags.setData(bundle);
					toDeviceHandler(msgFlags);
				}
				break;
			case 212: {
				byte[] bleData = data.getByteArray("data");
				String characteristic = data.getString("characteristic");
				if (bleData == null) break;
				// the GATT drivers read a packet as the characteristic's UUID text followed by its value
				if (scanner != null && characteristic != null && (scanner.getScannerType() == 29 || scanner.getScannerType() == 40)) {
					// Example: a 36-character UUID text and a 4-byte value make a 40-byte packet,
					// text first; other scanner types receive the bare value.
					byte[] packet = new byte[characteristic.length() + bleData.length];
					System.arraycopy(characteristic.getBytes(), 0, packet, 0, characteristic.length());
					System.arraycopy(bleData, 0, packet, characteristic.length(), bleData.length);
					deliverData(address, packet);
				} else {
					deliverData(address, bleData);
				}
				break;
			}
			default:
				if (data.getBoolean("ble_service")) {
					// what the BLE layer reports (state, name, battery, mode) goes on to DeviceHandler
					if (msg.what == 113 && msg.arg1 == 0) releaseScanner(address);
					toDeviceHandler(msg);
				} else {
					SdmHandler.gLogger.putt("BluetoothService. message %d not handled for [%s]\n", msg.what, address);
				}
				break;
		}
	}

	private ScannerParams paramsFromBundle(Bundle b) {
		// Each key is read with the fresh ScannerParams field as default, so a key missing from
		// the bundle leaves that field at its ScannerParams default.
		ScannerParams p = new ScannerParams();
		p.rfid_constant_read = b.getBoolean("rfid_constant_read", p.rfid_constant_read);
		p.rfid_rssi_post = b.getBoolean("rfid_rssi_post", p.rfid_rssi_post);
		p.show_batt = b.getBoolean("show_batt", p.show_batt);
		p.rfid_scanning_time = b.getInt("rfid_scanning_time", p.rfid_scanning_time);
		p.rfid_interval_time = b.getInt("rfid_interval_time", p.rfid_interval_time);
		p.rfid_reader_power = b.getInt("rfid_reader_power", p.rfid_reader_power);
		p.rfid_scanfob_nfc_mode = b.getString("rfid_scanfob_nfc_mode", p.rfid_scanfob_nfc_mode);
		p.epc_posting_format = b.getString("epc_posting_format", p.epc_posting_format);
		p.pc_posting_format = b.getString("pc_posting_format", p.pc_posting_format);
		p.crc_posting_format = b.getString("crc_posting_format", p.crc_posting_format);
		p.byteOrderPost = b.getString("byte_order_post", p.byteOrderPost);
		p.tid_posting_format = b.getString("tid_posting_format", p.tid_posting_format);
		p.utidu_posting_format = b.getString("utidu_posting_format", p.utidu_posting_format);
		p.userdata_posting_format = b.getString("userdata_posting_format", p.userdata_posting_format);
		p.write_id_format = b.getString("write_id_format", p.write_id_format);
		p.userdata_size = b.getString("userdata_size", p.userdata_size);
		p.tag_type = b.getString("tag_type", p.tag_type);
		p.rfid_delimiter = b.getString("rfid_delimiter", p.rfid_delimiter);
		p.iStartByte = b.getInt("start_byte", p.iStartByte);
		p.iActionByte = b.getInt("action_byte", p.iActionByte);
		p.bBeep = b.getBoolean("beep", p.bBeep);
		p.batch_mode = b.getBoolean("batch_mode", p.batch_mode);
		p.autoclear_batch = b.getBoolean("autoclear_batch", p.autoclear_batch);
		p.setup_time = b.getBoolean("setup_time", p.setup_time);
		p.bRawMode = b.getBoolean("raw_mode", p.bRawMode);
		p.RS4BLEMode = b.getBoolean("rs4_ble_mode", p.RS4BLEMode);
		p.packet_by_timer = b.getInt("packet_by_timer", p.packet_by_timer);
		p.auto_off_time = b.getInt("auto_off_time", p.auto_off_time);
		p.RS4PACSCredentialFormat = b.getString("rs4_pacs_credential_format", p.RS4PACSCredentialFormat);
		p.fixed_number_digits = b.getInt("fixed_number_digits", p.fixed_number_digits);
		p.antennas = b.getInt("antennas", p.antennas);
		p.watch_dog_timer = b.getInt("watch_dog_timer", p.watch_dog_timer);
		p.bleServiseType = b.getInt("ble_service_type", p.bleServiseType);
		p.id_bit_count = b.getInt("id_bit_count", p.id_bit_count);
		p.nf4_fac_post = b.getBoolean("nf4_fac_post", p.nf4_fac_post);
		p.bGroup = b.getBoolean("bGroup", p.bGroup);
		p.scanner_working_mode = b.getString("scanner_working_mode", p.scanner_working_mode);
		p.iNeed_to_read_ble_name = b.getInt("need_to_read_ble_name", p.iNeed_to_read_ble_name);
		p.id_bit_count_side = b.getBoolean("id_bit_count_side", p.id_bit_count_side);
		return p;
	}

	private void connectDisconnect(String address, String name, int deviceType, int iConnect) {
		if (address == null) return;
		SdmHandler.gLogger.putt("BluetoothService.connectDisconnect [%s] %s type=%d connect=%d\n", address, name, deviceType, iConnect);
		// Type 2 only manages the scanner object; type 4 Welvavex devices open through SdmHandler,
		// only type 1 opens an RFCOMM link, and any other type is logged and ignored.
		if (deviceType == 2) {
			// BLE: the link belongs to the BLE handler; here only the scanner object lives
			if (iConnect > 0) {
				// A BLE connect keeps an existing scanner instead of replacing it and posts no
				// state.
				if (!mScanners.containsKey(address)) createScanner(address, name, true);
			} else {
				releaseScanner(address);
			}
			return;
		}
		SdmHandler sdm = com.garrobex.serialdevicemanager.devicemanager.SdmSingleton.getInstance();
		if (deviceType == 4 && sdm != null && sdm.isWelvavexDevice(address)) {
			// the EM module UARTs: WelvavexEM opens them at the baud of their name
			if (iConnect > 0) {
				createScanner(address, name, false);
				postState(address, 2);
				// mUsbHandler is passed in, the handler that feeds 112 bytes to the scanner and
				// posts 113 states.
				sdm.openWelvavexUsbEM(mUsbHandler, name, address, name);
			} else {
				postState(address, 5);
				releaseScanner(address);
				postState(address, 0);
			}
			return;
		}
		if (deviceType != 1) {
			SdmHandler.gLogger.putt("BluetoothService. device type %d is not an SPP link\n", deviceType);
			return;
		}
		if (iConnect > 0) {
			SppLink old = mLinks.get(address);
			// A second connect to a live link only repeats state 3; a link still connecting is
			// replaced, and its run() checks identity before removing itself from mLinks.
			if (old != null && old.bConnected) {
				postState(address, 3);
				return;
			}
			// Scanner first, then state 2, then the thread, so the scanner exists before the first
			// bytes or state 3 can arrive.
			createScanner(address, name, false);
			postState(address, 2);
			SppLink link = new SppLink(address, null);
			mLinks.put(address, link);
			link.start();
		} else {
			postState(address, 5);
			Scanner scanner = mScanners.get(address);
			// startDisconnect runs while the link is still in mLinks, so a command it writes
			// straight away still reaches the device.
			if (scanner != null) scanner.startDisconnect();
			SppLink link = mLinks.remove(address);
			if (link != null) {
				// bUserClose is set before the socket closes so the read thread's IOException ends
				// it without posting state 1 or 4.
				link.bUserClose = true;
				link.closeSocket();
			}
			releaseScanner(address);
			postState(address, 0);
		}
	}

	private boolean isWelvavexUsb(String address) {
		SdmHandler sdm = com.garrobex.serialdevicemanager.devicemanager.SdmSingleton.getInstance();
		return sdm != null && address != null && sdm.isWelvavexDevice(address);
	}

	/**
	 * USB readers (type 4): SioUSB asks for permission, opens the device at the USB path (the
	 * device's ble_name) with the baud of its assigned type (its name), and reports bytes and states
	 * to mUsbHandler as 112/113.
	 */
	private void connectDisconnectUsb(String address, String name, String usbPath, int iConnect) {
		if (address == null) return;
		SdmHandler.gLogger.putt("BluetoothService.connectDisconnectUsb [%s] %s path=%s connect=%d\n", address, name, usbPath, iConnect);
		SioUSB usb = SioUSB.getInstance(mContext != null ? mContext : this);
		if (iConnect > 0) {
			createScanner(address, name, false);
			// Only a known path is recorded; onScannerWrite and closeAll reach USB readers through
			// this map.
			if (usbPath != null) mUsbPaths.put(address, usbPath);
			postState(address, 2);
			usb.connect(mUsbHandler, usbPath, address, name);
		} else {
			postState(address, 5);
			mUsbPaths.remove(address);
			usb.disconnect(mUsbHandler, usbPath, address);
			releaseScanner(address);
		}
	}

	private void createScanner(String address, String name, boolean isBle) {
		// Releasing first keeps at most one live scanner per address.
		releaseScanner(address);
		Context context = mContext != null ? mContext : this;
		// The service passes itself as the callbacks, so the scanner's messages, objects and
		// writes come back through onScannerMessage, onScannerObject and onScannerWrite.
		Scanner scanner = ScannerFactory.createScanner(context, name, address, isBle, this, ++mScannerId);
		mScanners.put(address, scanner);
	}

	private void releaseScanner(String address) {
		if (address == null) return;
		Scanner scanner = mScanners.remove(address);
		if (scanner != null) scanner.releaseResource();
	}

	private void waitForConnection(boolean bStart) {
		// Any running listener is stopped first, so a start restarts listening and a stop leaves
		// none.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (bStart) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}

	private void closeAll() {
		// Stops accepting, closes links with bUserClose set so they post no state, disconnects USB
		// readers by path, then releases every scanner and empties the maps.
		waitForConnection(false);
		for (SppLink link : mLinks.values()) {
			link.bUserClose = true;
			link.closeSocket();
		}
		mLinks.clear();
		SioUSB usb = SioUSB.getInstance(mContext != null ? mContext : this);
		for (Map.Entry<String, String> entry : mUsbPaths.entrySet()) usb.disconnect(mUsbHandler, entry.getValue(), entry.getKey());
		mUsbPaths.clear();
		for (Scanner scanner : mScanners.values()) scanner.releaseResource();
		mScanners.clear();
	}

	private BluetoothAdapter getAdapter() {
		Context context = mContext != null ? mContext : this;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null ? manager.getAdapter() : null;
	}

	// link bytes go to the device's scanner on the main thread
	private void deliverData(final String address, final byte[] data) {
		// Runs on the main thread so scanners are only fed there, in the order chunks were posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Scanner scanner = mScanners.get(address);
				Boolean bRaw = mRawMode.get(address);
				// Raw mode or a missing scanner forwards the bytes as 112 with the count in arg1;
				// e.g. 7 raw bytes go out as 112 with arg1 7.
				if (scanner == null || (bRaw != null && bRaw)) {
					Message msg = Message.obtain(null, 112, data.length, 0);
					Bundle bundle = new Bundle();
					bundle.putString("address", address);
					bundle.putByteArray("data", data);
					msg.setData(bundle);
					toDeviceHandler(msg);
				} else {
					scanner.processData(data, data.length);
				}
			}
		});
	}

	private void postState(String address, int state) {
		// States go out as 113 with the state in arg1 and -1 in arg2.
		Message msg = Message.obtain(null, 113, state, -1);
		Bundle bundle = new Bundle();
		bundle.putString("address", address);
		msg.setData(bundle);
		toDeviceHandler(msg);
	}

	private void toDeviceHandler(final Message msg) {
		// Posted even from the main thread, so DeviceHandler receives messages in the order they
		// were produced and never inside the caller's call.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDHInterface != null) mDHInterface.BtCmdProcData(msg);
			}
		});
	}

	@Override
	public void onScannerMessage(Message msg) {
		toDeviceHandler(msg);
	}

	@Override
	public void onScannerObject(final String address, final int what, final Object obj) {
		// Posted like toDeviceHandler so DeviceHandler receives scanner objects on the main
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDHInterface != null) mDHInterface.BtCmdProcDataObj(address, what, obj);
			}
		});
	}

	@Override
	public void onScannerWrite(String address, byte[] data, int cmdNr) {
		// Routing order: an SPP link, then a USB path, then a scanner with neither (a BLE device);
		// an address with no scanner drops the bytes.
		SppLink link = address != null ? mLinks.get(address) : null;
		if (link != null) {
			link.write(data);
			return;
		}
		String usbPath = address != null ? mUsbPaths.get(address) : null;
		if (usbPath != null) {
			SioUSB.getInstance(mContext != null ? mContext : this).write(usbPath, data);
			return;
		}
		if (address != null && mScanners.containsKey(address)) {
			// a BLE device: DeviceHandler writes it through its LeDevice
			Message msg = Message.obtain(null, 143, cmdNr, -1);
			Bundle bundle = new Bundle();
			bundle.putString("address", address);
			bundle.putByteArray("data", data);
			msg.setData(bundle);
			toDeviceHandler(msg);
		}
	}
}
