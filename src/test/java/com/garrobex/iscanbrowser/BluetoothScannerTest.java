package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Issue 7: a Bluetooth SPP scanner connected through the SDM that MobileList starts; the scanner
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
	 * commands until the wake-up ESC W CR); it sends barcodes as the scanner frames them.
	 */
	static class ScanfobStandIn extends Thread {
		final InputStream fromApp;
		final OutputStream toApp;
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		volatile boolean awake;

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
						if (awake) send(new byte[]{0x06});
					}
				}
			} catch (IOException e) {
				// link closed
			}
		}

		synchronized void send(byte[] data) throws IOException {
			toApp.write(data);
			toApp.flush();
		}
	}

	ActivityController<MobileList> controller;
	BluetoothDevice device;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		// the device handler binds the in-app service; Robolectric hands it the service's binder
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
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
		for (int i = 0; i < 300; i++) {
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
}
