/*
 * Runs MobileList end to end under Robolectric through its static sdmHandler: USB readers that
 * come in through shadowed UsbManager broadcasts, built-in readers on a model set to PDT-90P, and
 * settings screens whose stored choices change what reaches the page. Each test first calls
 * startBrowser, which builds MobileList and waits for the SDM device handler to be initialised. It
 * then feeds a reader and reads the result back, through awaitPage, as the last JavaScript the
 * shadowed WebView evaluated. setUp writes the WFR profile and prepares Bluetooth before any test.
 * tearDown destroys the activities and resets static reader and EPC state, and every wait goes
 * through BluetoothScannerTest.await.
 */
package com.garrobex.iscanbrowser;

import static com.garrobex.iscanbrowser.BluetoothScannerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.graphics.Color;
import android.net.Uri;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import android.view.KeyEvent;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.TableFiltersSettingsActivity;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;


import com.garrobex.iscanbrowser.settings.TriggerSettingFragment;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.EpcWriteState;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.builtinreaders.standin.ScanEngineStandIn;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Through MobileList's SDM: a USB reader (FTDI chip behind the D2XX stand-in) attached,
 * permitted, connected and read into the page, then detached; and the PDT-90P's built-in UHF
 * reader (scan engine stand-in) triggered from the device manager, its scan clipped by the scan
 * modification settings on the way to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAndBuiltInReaderTest {

	/**
	 * A WFR profile with one active SETUP CONTROL ID rule for the control id "sku". setUp writes
	 * it as the app's WFR file before MobileList starts, and the USB test checks that the posted
	 * script targets document.getElementById("sku").
	 */
	static final String PROFILE = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
			+ "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":["
			+ "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"control ID\":\"sku\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}]}";

	Application app;
	/**
	 * Set by startBrowser and read by awaitPage and tearDown. JUnit makes a new instance for each
	 * test, so this never carries a previous test's activity.
	 */
	ActivityController<MobileList> controller;
	/**
	 * Only builtInReadersShowTheirBatteryOnThePanel sets this, which is why tearDown checks it for
	 * null.
	 */
	ActivityController<DeviceManagerActivity> manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The Bluetooth permissions and an enabled adapter are in place before any activity is
		// built, so startup code finds them as granted and on.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		// Makes bindService for BluetoothService connect to this service's own binder, because
		// Robolectric does not bind services unless told which binder to hand back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
		// The folder must exist first, since FileWriter throws FileNotFoundException when the
		// parent directory is missing.
		new File(MobileList.APP_FOLDER).mkdirs();
		try (FileWriter w = new FileWriter(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME))) {
			w.write(PROFILE);
		}
	}

	void startBrowser() throws Exception {
		controller = Robolectric.buildActivity(MobileList.class).setup();
		// The null check comes first, so the && short-circuit never calls getDeviceHandler on a
		// null handler while MobileList is still starting.
		await("SDM started", () -> MobileList.sdmHandler != null && MobileList.sdmHandler.getDeviceHandler().isInit());
	}

	@After
	public void tearDown() {
		if (manager != null)
			manager.pause().stop().destroy();
		if (controller != null)
			controller.pause().stop().destroy();
		// Static fields outlive the test instance, so they are reset here. Otherwise one test's
		// settings, such as the EPC write target, would carry into the next test.
		DeviceManagerActivity.instance = null;
		ScanEngineStandIn.reset();
		EpcWriteState.writeEnabled = false;
		EpcWriteState.targetTag = null;
	}


	/**
	 * Returns only the latest script, so a test that posts several scans sees the last one. It
	 * needs controller to be set by startBrowser first.
	 */
	String awaitPage() throws Exception {
		ShadowWebView web = shadowOf(controller.get().m_WebView);
		await("page filled", () -> web.getLastEvaluatedJavascript() != null);
		return web.getLastEvaluatedJavascript();
	}

	/** A USB device with the given interfaces, by default one vendor-class interface with a bulk IN/OUT pair. */
	static UsbDevice usbDevice(String path, int vid, int pid, UsbInterface... interfaces) throws Exception {
		// 0x81 has the direction bit 0x80 set, which makes it IN endpoint 1, and 0x02 is OUT
		// endpoint 2. Both are bulk endpoints with 64-byte packets, on an interface of class 0xFF
		// (vendor-specific).
		if (interfaces.length == 0) {
			UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
			UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
			UsbInterface itf = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
			itf.setEndpoints(new Parcelable[] {in, out});
			interfaces = new UsbInterface[] {itf};
		}
		// A single configuration, id 1, that holds whatever interfaces were given or the default
		// one.
		UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 50);
		cfg.setInterfaces(interfaces);
		// IUsbSerialReader is not in the public SDK, so it is loaded by name. The proxy answers
		// null to every call made on it.
		Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
		Object noSerial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[] {serialReader}, (p, m, a) -> null);
		// Calls UsbDevice's hidden constructor by reflection. The ClassParameter types must match
		// that constructor's parameter list in order, or the lookup fails at run time. The device
		// class, subclass and protocol are all 0, and the five trailing flags are false.
		return (UsbDevice) ReflectionHelpers.callConstructor((Class) UsbDevice.class,
				ClassParameter.from(String.class, path), ClassParameter.from(int.class, vid),
				ClassParameter.from(int.class, pid), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {cfg}),
				ClassParameter.from(serialReader, noSerial), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}

	/** The attached reader is picked in the device list as an "idChamp NF3" at its USB path, then connected. */
	void connectReader(UsbManager usbManager, UsbDevice reader, String address) throws Exception {
		// 0 is the result the test treats as success. The reader's device name, its USB path, is
		// passed along with the address that SioUSBUtils derived.
		assertEquals(0, MobileList.sdmHandler.connectDisconnect(address, "idChamp NF3", 1, 4, reader.getDeviceName(), -1, false, false));
		// Runs whatever connectDisconnect posted to the main looper before the permission
		// broadcast is sent.
		shadowOf(Looper.getMainLooper()).idle();

		// the system asks the user, who allows it
		shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
		// setPackage makes the broadcast explicit to this app. It carries the device and the
		// granted flag, as a permission reply would.
		app.sendBroadcast(new Intent("com.garrobex.siousblib.USB_PERMISSION").setPackage(app.getPackageName())
				.putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// State 3 is the value this test waits on as connected.
		await("connected", () -> DeviceListSingleton.getInstance().getDevice(address).getDeviceState() == 3);
	}

	@Test
	public void usbReaderPostsToThePageAndIsLostWhenDetached() throws Exception {
		startBrowser();
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// 0x0403 is FTDI's USB vendor id, which puts this device on the FTDI path.
		UsbDevice reader = usbDevice("/dev/bus/usb/001/004", 0x0403, 0x6015);
		String address = SioUSBUtils.getUSBDeviceAddress(reader);
		// Listed without permission (false), so connectReader goes through the grant broadcast.
		shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
		// An unrelated second device. The found count of 2 shows that the list includes devices of
		// any vendor, not only readers.
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/005", 0x1234, 0x0001), false);
		// the device list shows every attached USB device
		final ArrayList<UsbDevice> found = new ArrayList<>();
		// Collects found devices. Loss events are ignored here, because the detach at the end is
		// checked through device state instead.
		MobileList.sdmHandler.setCallbacksDiscoverUSB(new iSDMCallbackDiscoverUSB() {
			@Override public void onFoundUSBDevice(UsbDevice device) { found.add(device); }
			@Override public void onLostUSBDevice(UsbDevice device) { }
		});
		MobileList.sdmHandler.postListOfAttachedUSBDevices();
		assertEquals(2, found.size());
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));

		connectReader(usbManager, reader, address);

		// Reaches private fields by reflection: SioUSB's entry for this device, its m_thread, that
		// thread's ftDev, and finally the shadowed UsbDeviceConnection that test data can be
		// pushed into.
		Object thread = ReflectionHelpers.getField(SioUSB.getInstance(app).findDevice(reader), "m_thread");
		UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(thread, "ftDev"), "connection");
		// Queues these bytes as incoming data that the reader's reads return.
		shadowOf(connection).writeIncomingData("7312345\r".getBytes());
		String js = awaitPage();
		assertTrue(js, js.contains("document.getElementById(\"sku\")") && js.contains("7312345"));

		// a command to the reader goes out on its bulk OUT endpoint
		await("setup done", () -> DeviceListSingleton.getInstance().getDevice(address).getSetupDone());
		// ESC V CR is sent only after setup is done. 0 is the success result.
		assertEquals(0, MobileList.sdmHandler.sendCommand(address, "\u001bV\r".getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		// The outgoing stream holds every byte written on the connection, including anything sent
		// earlier, so the check uses endsWith rather than equality.
		java.io.InputStream sent = shadowOf(connection).getOutgoingDataStream();
		byte[] out = new byte[sent.available()];
		sent.read(out);
		assertTrue(new String(out).endsWith("\u001bV\r"));

		// The device is removed from the shadowed manager before the detach broadcast, so it is no
		// longer listed when the broadcast is handled.
		shadowOf(usbManager).removeUsbDevice(reader);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		// State 4 is the value this test waits on as lost.
		await("lost", () -> DeviceListSingleton.getInstance().getDevice(address).getDeviceState() == 4);
	}

	/**
	 * A CDC ACM reader (no FTDI chip): interface 0 has only its notification endpoint (interrupt IN),
	 * interface 1 the bulk IN/OUT data pair. Once attached, permitted and connected, the reader is
	 * read from and written to on the data interface's bulk endpoints. (Robolectric's USB shadows
	 * carry bulk transfers whatever the endpoint, so the endpoints taken are checked.)
	 */
	@Test
	public void cdcUsbReaderUsesTheBulkEndpointsOfItsDataInterface() throws Exception {
		startBrowser();
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// Subclass 2 and protocol 1 are the CDC ACM codes. Its only endpoint, 0x83, is an
		// interrupt IN endpoint with a 16 interval.
		UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
		UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {bulkIn, bulkOut});
		// The control interface comes first, so code that took the first interface's endpoints
		// would end up on the interrupt endpoint, and the asserts below would fail.
		UsbDevice reader = usbDevice("/dev/bus/usb/001/006", 0x2341, 0x0043, control, data);
		String address = SioUSBUtils.getUSBDeviceAddress(reader);
		shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		connectReader(usbManager, reader, address);

		Object thread = ReflectionHelpers.getField(SioUSB.getInstance(app).findDevice(reader), "m_thread");
		// assertSame checks object identity, so the thread must hold these exact endpoint
		// instances from the data interface.
		assertSame(bulkOut, ReflectionHelpers.getField(thread, "outEndpoint"));
		assertSame(bulkIn, ReflectionHelpers.getField(thread, "inEndpoint"));
	}

	@Test
	public void builtInTriggerPostsAClippedScan() throws Exception {
		// The model is set before the settings screen and the browser start, so both see a
		// PDT-90P.
		ShadowBuild.setModel("PDT-90P");
		// scan modification: clip 4 characters at the start
		ActivityController<ScanModificationSettingsActivitySDM> settings = Robolectric.buildActivity(ScanModificationSettingsActivitySDM.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(com.garrobex.serialdevicemanager.R.id.content);
		((android.preference.CheckBoxPreference) fragment.findPreference("pref_clip_scan_data_btn")).setChecked(true);
		EditTextPreference clipStart = (EditTextPreference) fragment.findPreference("filter_clip_at_start_sdm");
		// The listener is called by hand because setText on an EditTextPreference does not go
		// through OnPreferenceChangeListener. The test needs whatever that listener does with "4".
		clipStart.getOnPreferenceChangeListener().onPreferenceChange(clipStart, "4");
		// The settings screen is closed before the browser starts.
		settings.pause().stop().destroy();

		startBrowser();
		await("built-in readers", () -> MobileList.sdmHandler.getBuildInReaderManager() != null
				&& MobileList.sdmHandler.getBuiltInScannersSettingsList().size() == 2);
		// The reader at index 1 is type 6, the UHF reader that the scan below is sent to.
		assertEquals(6, MobileList.sdmHandler.getBuildInReaderManager().getBuiltInReaderType(1));

		// a tag in front of the UHF reader, and the device manager's reader button pressed
		ScanEngineStandIn.present(6, "3000E2801160".getBytes());
		// 0 is the success result. Worked example: "3000E2801160" clipped by 4 at the start loses
		// "3000" and leaves "E2801160".
		assertEquals(0, MobileList.sdmHandler.sendScanCommandBuiltIn(6));
		String js = awaitPage();
		// The check also requires that the unclipped string is absent, which shows the clip was
		// applied and not just that the tag arrived.
		assertTrue(js, js.contains("E2801160") && !js.contains("3000E2801160"));
	}

	/**
	 * The PDT-90P's barcode (LFR1115, type 12) and UHF (A9-UHF, type 6) readers, opened
	 * from the device manager's built-in panel (tap: first reader, long tap: second), show the
	 * battery levels the engine reports next to their names.
	 */
	@Test
	public void builtInReadersShowTheirBatteryOnThePanel() throws Exception {
		ShadowBuild.setModel("PDT-90P");
		// Barcode type 12 at 12% and UHF type 6 at 80%.
		ScanEngineStandIn.setBattery(12, 12);
		ScanEngineStandIn.setBattery(6, 80);
		// the alarm channels, which the SDM makes once the media scanner has scanned its alarm sound
		Uri alarm = Uri.parse("content://media/external/audio/media/1");
		// Both alarm channels are created before startBrowser, with the alarm sound URI.
		UtilsSDM.createSdmNotificationChannel(app, "SDM_Channel_out_of_range", alarm, false);
		UtilsSDM.createSdmNotificationChannel(app, "SDM_Channel_low_battery", alarm, false);
		startBrowser();
		await("built-in readers", () -> MobileList.sdmHandler.getBuiltInScannersSettingsList().size() == 2);
		// The menu click starts DeviceManagerActivity. getNextStartedActivity takes that started
		// intent so the controller builds the activity from it.
		shadowOf(controller.get()).clickMenuItem(MobileList.MENU_DEVICE_MANAGER);
		manager = Robolectric.buildActivity(DeviceManagerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		View panel = manager.get().findViewById(com.garrobex.serialdevicemanager.R.id.build_in_readers);
		TextView first = manager.get().findViewById(com.garrobex.serialdevicemanager.R.id.device_type_name);
		TextView second = manager.get().findViewById(com.garrobex.serialdevicemanager.R.id.device_type_name2);

		// A tap opens the first reader, the barcode one.
		panel.findViewById(com.garrobex.serialdevicemanager.R.id.btnConnectDisconnect).performClick();
		await("barcode battery shown", () -> first.getText().toString().equals("LFR1115 barcode 12%"));
		// At 12% the label is shown in red.
		assertEquals(Color.RED, first.getCurrentTextColor());
		// A long tap opens the second reader. The first label must still read as before.
		panel.findViewById(com.garrobex.serialdevicemanager.R.id.btnConnectDisconnect).performLongClick();
		await("UHF battery shown", () -> second.getText().toString().equals("A9 UHF 80%"));
		assertEquals("LFR1115 barcode 12%", first.getText().toString());
	}

	/** A trigger key set to the A9 UHF type starts the UHF reader, not the barcode one. */
	@Test
	public void triggerKeyStartsTheReaderOfItsType() throws Exception {
		// The trigger map links the Volume Up keycode to the VOLUME_UP name, and slot 1 uses that
		// key with the A9 UHF type. commit writes synchronously, before startBrowser reads the
		// settings.
		ShadowBuild.setModel("PDT-90P");
		// the key as the trigger settings store it: Volume Up on scan slot 1, type A9 UHF
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("trigger_map", "{\"" + KeyEvent.KEYCODE_VOLUME_UP + "\":\"" + TriggerSettingFragment.VOLUME_UP + "\"}")
				.putString("triggerScan1_key", TriggerSettingFragment.VOLUME_UP)
				.putString("triggerScanType1_key", TriggerSettingFragment.TYPE_TRIGGER_A9_UHF).commit();
		startBrowser();
		await("built-in readers", () -> MobileList.sdmHandler.getBuiltInScannersSettingsList().size() == 2);
		// Both readers have a code ready, so the code that reaches the page shows which reader the
		// key started.
		ScanEngineStandIn.present(12, "4006381333931".getBytes());
		ScanEngineStandIn.present(6, "E2003333".getBytes());

		// true means MobileList consumed the key.
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		String js = awaitPage();
		assertTrue(js, js.contains("E2003333"));
	}

	/**
	 * With an EPC write pending on the built-in reader (EpcWriteState; no screen sets it),
	 * the UHF reader's scan is written as the new EPC of the target tag in front of that reader.
	 */
	@Test
	public void builtInUhfScanIsWrittenToTheTargetTag() throws Exception {
		ShadowBuild.setModel("PDT-90P");
		startBrowser();
		await("built-in readers", () -> MobileList.sdmHandler.getBuiltInScannersSettingsList().size() == 2);
		// The bytes E2 00 11 11 match the second presented tag, "E2001111", so that tag is the
		// target.
		EpcWriteState.targetTag = new byte[] {(byte) 0xE2, 0x00, 0x11, 0x11};
		EpcWriteState.writeEnabled = true;
		// The first tag presented, "E2009999", is the one expected as the new EPC.
		ScanEngineStandIn.present(6, "E2009999".getBytes());
		ScanEngineStandIn.present(6, "E2001111".getBytes());
		assertEquals(0, MobileList.sdmHandler.sendScanCommandBuiltIn(6));
		// Waits until the write has taken "E2009999", then idles so the follow-up work on the main
		// looper runs before the read below.
		await("new EPC taken", () -> "E2009999".equals(EpcWriteState.newEpc));
		shadowOf(Looper.getMainLooper()).idle();

		// the target tag now reads with the new EPC
		EpcWriteState.writeEnabled = false;
		// With writing off, the scan is a plain read. "E2009999" on the page shows that the target
		// tag now carries it.
		assertEquals(0, MobileList.sdmHandler.sendScanCommandBuiltIn(6));
		String js = awaitPage();
		assertTrue(js, js.contains("E2009999"));
	}

	/**
	 * Depth-first search. It returns the first view of the type in child order, v itself if it
	 * matches, or null if nothing matches.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Acts on the most recent dialog. A null text leaves the fields alone; otherwise the first
	 * EditText found is filled before OK is clicked.
	 */
	static void clickOk(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presents the tag to UHF reader 6, expects 0 from the scan command, and runs the resulting
	 * main-looper work.
	 */
	void triggerBuiltIn(String tag) {
		ScanEngineStandIn.present(6, tag.getBytes());
		assertEquals(0, MobileList.sdmHandler.sendScanCommandBuiltIn(6));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A tag collected from the reader into a BLOCK table on the tag filter screen: with tag filters
	 * switched on in the data filter screen, that tag no longer reaches the page, another one does.
	 */
	@Test
	public void blockTableStopsTheCollectedTagFromReachingThePage() throws Exception {
		ShadowBuild.setModel("PDT-90P");
		startBrowser();
		await("built-in readers", () -> MobileList.sdmHandler.getBuiltInScannersSettingsList().size() == 2);

		// The create_table extra makes the screen open a dialog at once, and clickOk("Blocked")
		// confirms it with that text.
		ActivityController<TableFiltersSettingsActivity> tables = Robolectric.buildActivity(TableFiltersSettingsActivity.class,
				new Intent(app, TableFiltersSettingsActivity.class).putExtra("create_table", true)).setup();
		clickOk("Blocked");
		tables.get().findViewById(com.garrobex.serialdevicemanager.R.id.chBoxTagCollect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With collect on, this scan is collected into the table, and clickOk(null) confirms it
		// without typing anything.
		triggerBuiltIn("E2001111");
		clickOk(null);
		// The screen is paused before the preference check, so anything it writes on pause is
		// already in place.
		tables.pause();
		// the collect choice is kept
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tag_filter_collect_sdm", false));
		tables.stop().destroy();

		ActivityController<DataFilterSettingsActivitySDM> filters = Robolectric.buildActivity(DataFilterSettingsActivitySDM.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) filters.get().getFragmentManager().findFragmentById(com.garrobex.serialdevicemanager.R.id.content);
		// Exactly one table is listed, the one just created.
		assertEquals(1, ((PreferenceCategory) fragment.findPreference("pref_filter_tables_sdm")).getPreferenceCount());
		((CheckBoxPreference) fragment.findPreference("pref_tag_type_filters_enable_sdm")).setChecked(true);
		filters.pause().stop().destroy();

		// Captured before the trigger, so the null check below reads the same WebView shadow the
		// browser uses.
		ShadowWebView web = shadowOf(controller.get().m_WebView);
		triggerBuiltIn("E2001111");
		// 20 steps of 25 ms move the main looper 500 ms ahead, which gives a blocked tag time to
		// reach the page if it would.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		// Null means no script has been evaluated since the browser started, which covers the scan
		// collected earlier too.
		assertNull(web.getLastEvaluatedJavascript());
		// A tag that is not in the table still gets through with filters on.
		triggerBuiltIn("E2002222");
		String js = awaitPage();
		assertTrue(js, js.contains("E2002222"));
	}
}
