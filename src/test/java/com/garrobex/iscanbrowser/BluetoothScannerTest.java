package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.BluetoothSocket;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.DISTOLeicaScanner;
import com.garrobex.scanners.PosiTectorScanner;
import com.garrobex.scanners.Probe;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.NFCBLEConnect;
import com.garrobex.serialdevicemanager.SetupBluesnapActivity;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWebView;

/**
 * A Bluetooth SPP scanner connected through the SDM that MobileList starts; the scanner
 * is a stand-in on the other end of Robolectric's RFCOMM socket, the project's service and drivers
 * do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

	static final String ADDR = "00:11:22:33:44:55";
	static final String PROFILE = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
			+ "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":["
			+ "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"control ID\":\"sku\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}]}";

	/**
	 * Stands in for a Scanfob barcode scanner at the far end of the SPP link: it reads the commands
	 * the driver writes (ESC ... CR) and answers each with ACK once awake (a sleeping scanner misses
	 * commands until the wake-up ESC W CR); it sends barcodes as the scanner frames them, and
	 * reads one (onTrigger) a moment after it has acknowledged the trigger ESC Z CR; withTriggerAck
	 * goes out in the same write as that ACK.
	 */
	static class ScanfobStandIn extends Thread {
		final InputStream fromApp;
		final OutputStream toApp;
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		volatile boolean awake;
		volatile String onTrigger, withTriggerAck;

		ScanfobStandIn(ShadowBluetoothSocket socket, boolean awake) {
			fromApp = socket.getOutputStreamSink();
			toApp = socket.getInputStreamFeeder();
			this.awake = awake;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			StringBuilder cmd = new StringBuilder();
			try {
				for (int b; (b = fromApp.read()) >= 0;) {
					if (b == 0x1B) {
						cmd.setLength(0);
					} else if (b != '\r') {
						cmd.append((char) b);
					} else {
						commands.add(cmd.toString());
						if (cmd.toString().equals("W")) awake = true;
						if (awake) send(("\u0006" + (cmd.toString().equals("Z") && withTriggerAck != null ? withTriggerAck : "")).getBytes());
						if (awake && cmd.toString().equals("Z") && onTrigger != null) {
							Thread.sleep(300);
							send(onTrigger.getBytes());
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// link closed
			}
		}

		synchronized void send(byte[] data) throws IOException {
			toApp.write(data);
			toApp.flush();
		}
	}

	/**
	 * Stands in for a BlueSnap serial bridge: it takes the text commands the driver writes (a line
	 * ended by CR), carries them out on its settings and RTS line and answers each with OK.
	 */
	static class BlueSnapStandIn extends Thread {
		final InputStream fromApp;
		final OutputStream toApp;
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		volatile String remote, pin, clock;
		volatile boolean rtsHigh = true;
		volatile int pulses;

		BlueSnapStandIn(ShadowBluetoothSocket socket) {
			fromApp = socket.getOutputStreamSink();
			toApp = socket.getInputStreamFeeder();
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			StringBuilder line = new StringBuilder();
			try {
				for (int b; (b = fromApp.read()) >= 0;) {
					if (b != '\r') {
						line.append((char) b);
						continue;
					}
					String c = line.toString();
					line.setLength(0);
					commands.add(c);
					if (c.startsWith("set bt r ")) remote = c.substring(9);
					if (c.startsWith("set bt p ")) pin = c.substring(9);
					if (c.startsWith("set rtc ")) clock = c.substring(8);
					if (c.equals("set rts 0")) rtsHigh = false;
					if (c.equals("set rts 1")) rtsHigh = true;
					if (c.startsWith("set rts p ")) pulses++;
					toApp.write("OK\r".getBytes());
					toApp.flush();
				}
			} catch (IOException e) {
				// link closed
			}
		}
	}

	ActivityController<MobileList> controller;
	BluetoothDevice device;
	BluetoothService service;

	@Before
	public void setUp() throws Exception {
		// screens of earlier test classes may still be registered with the process-wide local
		// broadcast manager (and the device manager's static instance): start from a clean one
		java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		DeviceManagerActivity.instance = null;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		// the device handler binds the in-app service; Robolectric hands it the service's binder
		service = Robolectric.setupService(BluetoothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));

		new File(MobileList.APP_FOLDER).mkdirs();
		try (FileWriter w = new FileWriter(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME))) {
			w.write(PROFILE);
		}
		controller = Robolectric.buildActivity(MobileList.class).setup();
		await("SDM started", () -> MobileList.sdmHandler != null && MobileList.sdmHandler.getDeviceHandler().isInit());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		ShadowBluetoothDevice.reset();
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.call()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for: " + what);
	}

	SioDevice connect(String name) throws Exception {
		assertEquals(0, MobileList.sdmHandler.connect(ADDR, name, 1));
		await("connected", () -> DeviceListSingleton.getInstance().getDevice(ADDR).getDeviceState() == 3);
		SioDevice dev = DeviceListSingleton.getInstance().getDevice(ADDR);
		await("setup done", dev::getSetupDone);
		return dev;
	}

	ShadowBluetoothSocket socket() throws IOException {
		// Robolectric gives every RFCOMM connect the same socket until reset
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return shadowOf(s);
	}

	@Test
	public void sppBarcodeIsFilledIntoThePage() throws Exception {
		ScanfobStandIn scanner = new ScanfobStandIn(socket(), true);
		connect("Scanfob 2006");

		// a plain SPP scanner: its line ends with CR (the device's default end byte)
		scanner.send("4006381333931\r".getBytes());

		ShadowWebView web = shadowOf(controller.get().m_WebView);
		await("page filled", () -> web.getLastEvaluatedJavascript() != null);
		String js = web.getLastEvaluatedJavascript();
		assertTrue(js, js.contains("document.getElementById(\"sku\")"));
		assertTrue(js, js.contains("4006381333931"));
	}

	@Test
	public void floatingTriggerMakesTheScanfobReadABarcodeForThePage() throws Exception {
		ScanfobStandIn scanner = new ScanfobStandIn(socket(), true);
		scanner.onTrigger = "4006381333931\r";
		connect("Scanfob 2006");

		MobileList main = controller.get();
		main.showFloatingTrigger(true);
		main.m_fabTrigger.performClick();

		assertTrue(awaitPage(shadowOf(main.m_WebView), "4006381333931").contains("getElementById(\"sku\")"));
		assertEquals("[Z]", scanner.commands.toString());
	}

	@Test
	public void barcodeBytesArrivingWithTheTriggerAckAreKept() throws Exception {
		ScanfobStandIn scanner = new ScanfobStandIn(socket(), true);
		scanner.withTriggerAck = "400638"; // ACK and the start of the barcode in one chunk
		scanner.onTrigger = "1333931\r";
		connect("Scanfob 2006");

		MobileList main = controller.get();
		main.showFloatingTrigger(true);
		main.m_fabTrigger.performClick();

		String js = awaitPage(shadowOf(main.m_WebView), "1333931");
		assertTrue(js, js.contains("4006381333931"));

		// a whole barcode with the next trigger's ACK
		scanner.withTriggerAck = "5012345678900\r";
		scanner.onTrigger = null;
		main.m_fabTrigger.performClick();
		awaitPage(shadowOf(main.m_WebView), "5012345678900");
	}

	@Test
	public void scanfob2DiIsConfiguredAndWokenWhenItDoesNotAnswer() throws Exception {
		// asleep: the first command gets no answer, the driver wakes the scanner and queues it again
		ScanfobStandIn scanner = new ScanfobStandIn(socket(), false);
		connect("Scanfob 3002i");

		assertEquals("[CF, W, CI, CJ, CK, AD00, RO1, RO2, CF]", scanner.commands.toString());

		// configured, its framed barcodes reach the page
		scanner.send("\u00024711\u0003".getBytes());
		ShadowWebView web = shadowOf(controller.get().m_WebView);
		await("page filled", () -> web.getLastEvaluatedJavascript() != null);
		assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("4711"));
	}

	@Test
	public void lostLinkIsReportedAndTheDeviceConnectsAgain() throws Exception {
		ScanfobStandIn scanner = new ScanfobStandIn(socket(), true);
		connect("Scanfob 2006");

		scanner.toApp.close(); // out of range
		await("lost", () -> DeviceListSingleton.getInstance().getDevice(ADDR).getDeviceState() == 4);
		assertNotNull("MobileList offers the reconnect", shadowOf(controller.get()).getNextStartedActivityForResult());

		ShadowBluetoothDevice.reset(); // back in range: a new link
		new ScanfobStandIn(socket(), true);
		connect("Scanfob 2006");
	}

	static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value);
		service.addCharacteristic(c);
		return c;
	}

	/** Stands in for the BLE device: its GATT server holds the service; the link comes up. */
	BluetoothGatt connectBle(String name, BluetoothGattService gattService) throws Exception {
		assertEquals(0, MobileList.sdmHandler.connect(ADDR, name, 2));
		await("GATT connect", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(gattService);
		shadowOf(gatt).notifyConnection(ADDR);
		await("connected", () -> DeviceListSingleton.getInstance().getDevice(ADDR).getDeviceState() == 3);
		return gatt;
	}

	static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
	}

	static String awaitPage(ShadowWebView web, String text) throws Exception {
		await("page gets " + text, () -> web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains(text));
		String js = web.getLastEvaluatedJavascript();
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page has taken it
		return js;
	}

	@Test
	public void distoMeasurementsReachThePage() throws Exception {
		BluetoothGattService disto = new BluetoothGattService(UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic distance = characteristic(disto, DISTOLeicaScanner.DISTO_CHARACTERISTIC_DISTANCE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		BluetoothGattCharacteristic state = characteristic(disto, "3ab1010A-f831-4395-b29d-570977d5bf94", BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		BluetoothGattCharacteristic command = characteristic(disto, DISTOLeicaScanner.DISTO_CHARACTERISTIC_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		BluetoothGattCharacteristic battery = characteristic(disto, "00002a19-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		BluetoothGatt gatt = connectBle("DISTO D2", disto);
		await("setup done", DeviceListSingleton.getInstance().getDevice(ADDR)::getSetupDone);
		ShadowWebView web = shadowOf(controller.get().m_WebView);

		notify(gatt, distance, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.25f).array());
		assertTrue(awaitPage(web, "1.2500").contains("getElementById(\"sku\")"));

		// the state response is recognised although the link gives its UUID in lower case
		notify(gatt, state, new byte[]{5, 0, 0, 0});
		awaitPage(web, "State Response: 5");

		// constant read from the settings reaches the DISTO as its tracking command
		MobileList.sdmHandler.setConstantRead(ADDR, true);
		await("tracking command", () -> command.getValue() != null && Arrays.equals(new byte[]{'t'}, command.getValue()));
		// while tracking, its measurements reach the page like triggered ones (this third scan of a
		// scanner that is not genuine comes as the licence nag)
		notify(gatt, distance, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f).array());
		awaitPage(web, "Unlicensed SerialDeviceManager");
		notify(gatt, distance, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.75f).array());
		awaitPage(web, "1.7500");

		// its battery level reaches the device list
		notify(gatt, battery, new byte[]{80});
		await("battery level", () -> DeviceListSingleton.getInstance().getDevice(ADDR).getLastBattLevel() == 80);
	}

	@Test
	public void posiTectorProbeIsReadAndItsReadingsNeedTheLicence() throws Exception {
		BluetoothGattService probe = new BluetoothGattService(UUID.fromString(Probe.UUID_SERV), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
		characteristic(probe, Probe.UUID_probe_type, read, new byte[]{1});
		characteristic(probe, Probe.UUID_modes, read, new byte[]{0});
		characteristic(probe, Probe.UUID_probe_sn, read, new byte[]{1, 2, 3});
		BluetoothGattCharacteristic reading = characteristic(probe, Probe.UUID_reading, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		BluetoothGattCharacteristic enable = characteristic(probe, Probe.UUID_reading_enable, write, null);
		BluetoothGattCharacteristic keepAlive = characteristic(probe, Probe.UUID_reset_poweroff, write, null);
		BluetoothGatt gatt = connectBle("PosiTector 6000", probe);

		SioDevice dev = DeviceListSingleton.getInstance().getDevice(ADDR);
		await("probe serial read", () -> "197121".equals(dev.getDeviceSN()));
		await("readings enabled", () -> enable.getValue() != null && enable.getValue()[0] == 1);

		// the unregistered app may not post its reading (1.00): the licence text is posted instead
		notify(gatt, reading, new byte[]{0, 0, (byte) 0x80, 0x3F, 2, 0});
		String js = awaitPage(shadowOf(controller.get().m_WebView), "required to post data from PosiTector");
		assertTrue(js, !js.contains("1.00"));

		// the keep-alive goes to the power-off reset characteristic
		PosiTectorScanner scanner = (PosiTectorScanner) service.getScanner(ADDR);
		Method sendCommand = PosiTectorScanner.class.getDeclaredMethod("sendCommand", int.class);
		sendCommand.setAccessible(true);
		sendCommand.invoke(scanner, 3);
		await("keep-alive", () -> keepAlive.getValue() != null && keepAlive.getValue()[0] == 1);

		// an unregistered app may not post PosiTector data: the device is let go
		await("disconnected", () -> dev.getDeviceState() == 0);
	}

	@Test
	public void qrCodeConnectsTheBleDeviceItNames() throws Exception {
		ActivityController<DeviceManagerActivity> manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
		try {
			Intent result = new Intent().putExtra("SCAN_RESULT", "a1b2c3d4e5f6").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
			manager.get().onActivityResult(49374, Activity.RESULT_OK, result);

			BluetoothDevice scanned = device.getAddress().equals("A1:B2:C3:D4:E5:F6") ? device
					: ((BluetoothManager) manager.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("A1:B2:C3:D4:E5:F6");
			await("GATT connect to the scanned address", () -> !shadowOf(scanned).getBluetoothGatts().isEmpty());

			// the device is a DISTO: once its BLE name is read it goes by that name, and the trigger reaches it
			BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			characteristic(access, "00002a00-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ, "DISTO D2".getBytes());
			BluetoothGattService disto = new BluetoothGattService(UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			characteristic(disto, DISTOLeicaScanner.DISTO_CHARACTERISTIC_DISTANCE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
			BluetoothGattCharacteristic command = characteristic(disto, DISTOLeicaScanner.DISTO_CHARACTERISTIC_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
			BluetoothGatt gatt = shadowOf(scanned).getBluetoothGatts().get(0);
			shadowOf(gatt).addDiscoverableService(access);
			shadowOf(gatt).addDiscoverableService(disto);
			shadowOf(gatt).notifyConnection(scanned.getAddress());
			SioDevice dev = DeviceListSingleton.getInstance().getDevice(scanned.getAddress());
			await("named", () -> "DISTO D2".equals(dev.getDeviceName()));
			await("setup done", dev::getSetupDone);
			assertEquals(0, MobileList.sdmHandler.sendScanCommand(scanned.getAddress()));
			await("measurement command", () -> command.getValue() != null && Arrays.equals(new byte[]{'g'}, command.getValue()));
		} finally {
			manager.pause().stop().destroy();
		}
	}

	@Test
	public void nfcConnectIsRefusedForADeviceNotPurchased() throws Exception {
		MobileList.sdmHandler.connect(ADDR, "Scanfob 2006", 1); // a known device
		final List<String> messages = new ArrayList<String>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE"));
			}
		}, new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO"));

		NFCBLEConnect nfc = Robolectric.buildActivity(NFCBLEConnect.class).setup().get();
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", ADDR)));
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 128);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0);
		nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));

		await("refusal", () -> messages.toString().contains("buy app license key"));
		assertTrue("no address handed back", !nfc.isFinishing());
	}

	@Test
	public void bleDiscoveryWithTheFilterReportsOnlyKnownDevices() throws Exception {
		final List<String> found = new ArrayList<String>();
		final boolean[] finished = {false};
		MobileList.sdmHandler.setCallbacksDiscoverBLE(new iSdmCallbacksDiscoverBle() {
			@Override
			public void onFoundBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
				found.add(device.getName());
			}

			@Override
			public void onScanBleFinished() {
				finished[0] = true;
			}
		});
		assertTrue(MobileList.sdmHandler.startDiscoverBLE(true, 5000));

		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(device).setName("DISTO D2");
		BluetoothDevice headset = adapter.getRemoteDevice("66:55:44:33:22:11");
		shadowOf(headset).setName("Headset");
		for (android.bluetooth.le.ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(1, new ScanResult(headset, null, -60, 0));
			callback.onScanResult(1, new ScanResult(device, null, -50, 0));
		}
		assertEquals("[DISTO D2]", found.toString());
		await("scan ends after its time", () -> finished[0]);
	}

	@Test
	public void blueSnapSetupFromTheDeviceManagerReachesTheBlueSnap() throws Exception {
		BlueSnapStandIn bluesnap = new BlueSnapStandIn(socket());
		ActivityController<DeviceManagerActivity> manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
		try {
			// the setup screen's answer, then the BlueSnap picked in the device list
			manager.get().onActivityResult(6, Activity.RESULT_OK, new Intent()
					.putExtra(SetupBluesnapActivity.extraRemoteAddress, "00:A0:96:11:22:33").putExtra(SetupBluesnapActivity.extraPin, "4321")
					.putExtra(SetupBluesnapActivity.extraAutoConnect, true).putExtra(SetupBluesnapActivity.extraAuthentication, false));
			manager.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.extraDeviceAddress, ADDR)
					.putExtra(DeviceListActivity.extraDeviceName, "BlueSnap-1234").putExtra(DeviceListActivity.extraReason, 157));

			await("BlueSnap set up", () -> "4321".equals(bluesnap.pin) && bluesnap.commands.contains("set bt e 0"));
			assertEquals("00A096112233", bluesnap.remote);
			assertTrue(bluesnap.commands.contains("set bt a 1"));
			// once set up, the device manager lets it go so that it restarts with its new settings
			await("disconnected", () -> DeviceListSingleton.getInstance().getDevice(ADDR).getDeviceState() == 0);
		} finally {
			manager.pause().stop().destroy();
		}
	}

	@Test
	public void blueSnapRtsLineClockAndNewNameReachTheDevice() throws Exception {
		BlueSnapStandIn bluesnap = new BlueSnapStandIn(socket());
		connect("BlueSnap RTS-01");

		assertEquals(0, MobileList.sdmHandler.setRTS(ADDR, true));
		await("RTS low", () -> !bluesnap.rtsHigh);
		assertEquals(0, MobileList.sdmHandler.setRTS(ADDR, false));
		await("RTS high", () -> bluesnap.rtsHigh);
		assertEquals(0, MobileList.sdmHandler.setRTSpulse(ADDR, 50));
		await("RTS pulse", () -> bluesnap.pulses == 1);

		assertEquals(0, MobileList.sdmHandler.sendSetTime(ADDR));
		await("clock set", () -> bluesnap.clock != null);
		assertEquals(14, bluesnap.clock.length());

		// the device attached to the BlueSnap is named: the driver goes by the new name
		MobileList.sdmHandler.getDeviceHandler().updateDeviceInBtService(ADDR, "idChamp RU5103", null);
		await("driver renamed", () -> "idChamp RU5103".equals(service.getScanner(ADDR).getDeviceName()));
	}

	@Test
	public void runtasaurusPickedInTheDeviceManagerLightsItsLedsAndStaysConnected() throws Exception {
		ShadowBluetoothSocket socket = socket();
		final List<byte[]> leds = Collections.synchronizedList(new ArrayList<byte[]>());
		// the box answers each get-state (02 crc) with its switches, switch 1 on; it takes LED frames (03 ... crc, 20 bytes)
		Thread box = new Thread(() -> {
			try {
				InputStream in = socket.getOutputStreamSink();
				OutputStream out = socket.getInputStreamFeeder();
				for (int b; (b = in.read()) >= 0;) {
					if (b == 0x03) {
						byte[] frame = new byte[20];
						frame[0] = 0x03;
						for (int i = 1; i < 20; i++) frame[i] = (byte) in.read();
						leds.add(frame);
					} else if (b == 0x02 && in.read() >= 0) {
						Thread.sleep(200);
						byte[] state = {0x02, '1', '0', '0', '0', 0};
						for (int i = 0; i < 5; i++) state[5] += state[i];
						out.write(state);
						out.flush();
					}
				}
			} catch (IOException | InterruptedException e) {
				// link closed
			}
		});
		box.setDaemon(true);
		box.start();
		// MobileList's menu, the device manager, its add button: the box found and picked in the device list
		MobileList main = controller.get();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(main).clickMenuItem(116);
		ActivityController<DeviceManagerActivity> manager = Robolectric.buildActivity(DeviceManagerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ActivityController<DeviceListActivity> list = null;
		try {
			manager.get().findViewById(R.id.add_device).performClick();
			list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(manager.get()).getNextStartedActivityForResult().intent).setup();
			shadowOf(device).setName("Runtasaurus 9F55");
			list.get().onFoundBluetoothDevice(device, -60);
			((ListView) list.get().findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
			manager.get().onActivityResult(1, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());

			SioDevice dev = DeviceListSingleton.getInstance().getDevice(ADDR);
			await("LEDs set", () -> !leds.isEmpty());
			byte[] frame = leds.get(0);
			assertEquals("switch 1 lit", "1E6400", String.format("%02X%02X%02X", frame[1], frame[2], frame[3]));
			assertEquals("switch 2 off", "006400", String.format("%02X%02X%02X", frame[4], frame[5], frame[6]));
			await("setup done", dev::getSetupDone);

			// past the setup timer's 7 s it is still connected and its get-state / set-LEDs cycle goes on
			long end = System.currentTimeMillis() + 8000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				Thread.sleep(10);
			}
			assertEquals(3, dev.getDeviceState());
			int sent = leds.size();
			await("LEDs go on", () -> leds.size() > sent);
		} finally {
			if (list != null) list.pause().stop().destroy();
			manager.pause().stop().destroy();
		}
	}
}
