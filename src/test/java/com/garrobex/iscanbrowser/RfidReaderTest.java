package com.garrobex.iscanbrowser;

import static com.garrobex.iscanbrowser.BluetoothScannerTest.await;
import static com.garrobex.serialdevicemanager.DeviceSettingsScreensTest.closeSettings;
import static com.garrobex.serialdevicemanager.DeviceSettingsScreensTest.form;
import static com.garrobex.serialdevicemanager.DeviceSettingsScreensTest.resultToTheSettings;
import static com.garrobex.serialdevicemanager.DeviceSettingsScreensTest.screenFromTheSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.garrobex.scanners.standin.EuaReaderStandIn;
import com.garrobex.scanners.standin.Nf4ReaderStandIn;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsFragment;
import com.garrobex.serialdevicemanager.DeviceSettingsScreensTest;
import com.garrobex.serialdevicemanager.LockTagActivity;
import com.garrobex.serialdevicemanager.WriteForDX1FDXHDXActivity;
import com.garrobex.serialdevicemanager.WriteNDEFActivity;
import com.garrobex.serialdevicemanager.WriteTagActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
 * The NF4 and EUA readers connected through the SDM that MobileList starts. The reader
 * stand-ins sit at the far end of Robolectric's RFCOMM socket; the service, drivers, device
 * handler and browser do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {

	static final String ADDR = "00:11:22:33:44:77";
	static final String PROFILE = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
			+ "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":["
			+ "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"control ID\":\"badge\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}]}";

	public interface Reader {
		List<byte[]> receive(byte[] data);
	}

	/** Carries the link bytes between the app's socket and a reader stand-in. */
	public static class Link extends Thread {
		final InputStream fromApp;
		final OutputStream toApp;
		final Reader reader;

		public Link(ShadowBluetoothSocket socket, Reader reader) {
			fromApp = socket.getOutputStreamSink();
			toApp = socket.getInputStreamFeeder();
			this.reader = reader;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[512];
			try {
				for (int n; (n = fromApp.read(buffer)) >= 0;) {
					send(reader.receive(Arrays.copyOf(buffer, n)));
				}
			} catch (IOException e) {
				// link closed
			}
		}

		public synchronized void send(List<byte[]> frames) throws IOException {
			for (byte[] f : frames) toApp.write(f);
			toApp.flush();
		}
	}

	/**
	 * A scripted tag reader of the ESC ... CR command layout (TagReaderScanner): it holds one tag,
	 * answers each command with ACK, or NAK when the locked tag refuses a write, and reports the
	 * tag ended by CR (its ID, and the NDX or data written to it).
	 */
	public static class TagReaderPeer {
		public volatile String id;
		public volatile String data = "";
		public volatile boolean locked;
		public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		private final StringBuilder cmd = new StringBuilder();

		public TagReaderPeer(String id) {
			this.id = id;
		}

		public List<byte[]> receive(byte[] bytes) {
			List<byte[]> out = new ArrayList<byte[]>();
			for (byte b : bytes) {
				if (b == 0x1B) {
					cmd.setLength(0);
				} else if (b != '\r') {
					cmd.append((char) b);
				} else {
					String c = cmd.toString();
					commands.add(c);
					out.add(answer(c.charAt(0), c.substring(1)));
				}
			}
			return out;
		}

		private byte[] answer(char c, String arg) {
			if ((c == 'E' || c == 'U' || c == 'N' || c == 'X') && locked) return new byte[]{0x15};
			switch (c) {
				case 'R': return ("\u0006" + new String(read().get(0))).getBytes();
				case 'E': id = arg; break;
				case 'U': case 'N': case 'X': data = arg; break;
				case 'L': locked = true; break;
				case 'Q': return "CSN 26-bit\r".getBytes();
			}
			return new byte[]{0x06};
		}

		/** The tag comes into the field: the reader reports it. */
		public List<byte[]> read() {
			return Collections.singletonList((id + (data.length() > 0 ? "," + data : "") + "\r").getBytes());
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
		new DeviceSettingsScreensTest().closeScreens();
		controller.pause().stop().destroy();
		ShadowBluetoothDevice.reset();
	}


	Link link(Reader reader) throws IOException {
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return new Link(shadowOf(s), reader);
	}

	void connect(String name) throws Exception {
		assertEquals(0, MobileList.sdmHandler.connect(ADDR, name, 1));
		await("setup done", () -> DeviceListSingleton.getInstance().getDevice(ADDR) != null
				&& DeviceListSingleton.getInstance().getDevice(ADDR).getSetupDone());
	}

	String awaitPage(String value) throws Exception {
		ShadowWebView web = shadowOf(controller.get().m_WebView);
		await("page filled with " + value, () -> web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains(value));
		return web.getLastEvaluatedJavascript();
	}

	@Test
	public void nf4TagReadPostsItsCsnToThePage() throws Exception {
		final Nf4ReaderStandIn reader = new Nf4ReaderStandIn();
		link(reader::receive);
		connect("idChamp NF4-0042");

		reader.placeTag(Nf4ReaderStandIn.Tag.ultralight("04A1B2C3D4E5F6"));
		String js = awaitPage("04A1B2C3D4E5F6");
		assertTrue(js, js.contains("document.getElementById(\"badge\")"));
	}

	@Test
	public void euaInventoryPostsTheEpc() throws Exception {
		final EuaReaderStandIn reader = new EuaReaderStandIn();
		reader.field.add(new EuaReaderStandIn.Tag("E28011606000020ABCDEF012", "E2801160200074CF", "00000000"));
		Link link = link(reader::receive);
		connect("idChamp EUA-77");

		link.send(reader.inventoryRound()); // the reader's trigger
		awaitPage("E28011606000020ABCDEF012");
	}

	/** MobileList's menu, the device manager, the reader (linked first) connected, its row's gear: the device settings. */
	DeviceSettingsActivity settingsFromTheGear(String name) throws Exception {
		return DeviceSettingsScreensTest.settingsFromTheGear(controller.get(), name, ADDR);
	}

	@Test
	public void uhf1128ReadsOnTheSoftTrigger() throws Exception {
		TagReaderPeer reader = new TagReaderPeer("3000AAAA1111");
		link(reader::receive);
		connect("idChamp-1128");

		MobileList main = controller.get();
		main.showFloatingTrigger(true);
		main.m_fabTrigger.performClick();
		awaitPage("3000AAAA1111");
	}

	@Test
	public void scanfobUhfLocksTheTagAndTheLockedTagRefusesTheNextWrite() throws Exception {
		TagReaderPeer reader = new TagReaderPeer("3000AAAA1111");
		link(reader::receive);
		DeviceSettingsActivity settings = settingsFromTheGear("Scanfob-UHF-2006");

		// lock from the settings: the wait closes on the reader's answer
		LockTagActivity lock = screenFromTheSettings(settings, DeviceSettingsFragment.lockTagKey, LockTagActivity.class);
		((EditText) form(lock).getChildAt(1)).setText("12345678");
		Dialog lockWait = resultToTheSettings(settings, lock, form(lock).getChildAt(2));
		await("lock result", () -> !lockWait.isShowing());
		assertTrue(reader.locked);

		// write EPC: the next read gets the new EPC, the locked tag refuses it and the result closes the wait
		WriteTagActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeEpcKey, WriteTagActivity.class);
		((EditText) form(write).getChildAt(1)).setText("3000BBBB2222");
		Dialog writeWait = resultToTheSettings(settings, write, form(write).getChildAt(2));
		await("write EPC result", () -> !writeWait.isShowing());
		assertTrue(reader.commands.toString(), reader.commands.contains("E3000BBBB2222"));
		assertEquals("3000AAAA1111", reader.id);
	}

	@Test
	public void dx1NdxWrittenFromTheSettingsIsReadBack() throws Exception {
		TagReaderPeer reader = new TagReaderPeer("0000012345");
		Link link = link(reader::receive);
		DeviceSettingsActivity settings = settingsFromTheGear("idChamp DX1-0001");

		WriteForDX1FDXHDXActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeNdxKey, WriteForDX1FDXHDXActivity.class);
		((EditText) form(write).getChildAt(1)).setText("999");
		((EditText) form(write).getChildAt(3)).setText("42");
		Dialog wait = resultToTheSettings(settings, write, form(write).getChildAt(4));
		await("NDX write result", () -> !wait.isShowing());

		// back on the page, the tag read shows the NDX
		closeSettings(settings);
		link.send(reader.read());
		awaitPage("999000000000042");
	}

	@Test
	public void rs4ContactlessConfigurationAndNdefReachTheReader() throws Exception {
		TagReaderPeer reader = new TagReaderPeer("04A1B2C3");
		link(reader::receive);
		DeviceSettingsActivity settings = settingsFromTheGear("idChamp RS4-LE");

		// the RS4 contactless screen sends and reads back the configuration
		RS4ContactlessConfigSettingsActivitySDM rs4 = screenFromTheSettings(settings, DeviceSettingsFragment.rs4ContactlessConfigKey, RS4ContactlessConfigSettingsActivitySDM.class);
		PreferenceFragment screen = (PreferenceFragment) rs4.getFragmentManager().findFragmentById(R.id.content);
		for (int i = 0; i < 2; i++) {
			Preference p = screen.getPreferenceScreen().getPreference(i);
			p.getOnPreferenceClickListener().onPreferenceClick(p);
		}
		await("configuration read and sent", () -> reader.commands.contains("Q") && reader.commands.contains("K"));

		// NDEF from the settings' write screen is written to the tag
		WriteNDEFActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeNdefKey, WriteNDEFActivity.class);
		((Spinner) form(write).getChildAt(0)).setSelection(1);
		((EditText) form(write).getChildAt(1)).setText("x");
		Dialog wait = resultToTheSettings(settings, write, form(write).getChildAt(4));
		await("NDEF write result", () -> !wait.isShowing());
		assertEquals("4,D1010454" + "02656E" + "78", reader.data);
	}

	@Test
	public void qidReaderReadsWithItsOwnDriver() throws Exception {
		final EuaReaderStandIn reader = new EuaReaderStandIn();
		reader.field.add(new EuaReaderStandIn.Tag("E28011606000020A00000042", "E2801160200074CF", "00000000"));
		Link link = link(reader::receive);
		connect("Scanfob qid-1234");

		link.send(reader.inventoryRound());
		awaitPage("E28011606000020A00000042");
	}

	@Test
	public void qidWriteEpcFromTheSettingsReachesTheTag() throws Exception {
		final EuaReaderStandIn reader = new EuaReaderStandIn();
		reader.field.add(new EuaReaderStandIn.Tag("E28011606000020A00000042", "E2801160200074CF", "00000000"));
		link(reader::receive);
		DeviceSettingsActivity settings = settingsFromTheGear("Scanfob qid-1234");

		// write EPC: the settings wait for the next tag, the qID writes it and the result closes the wait
		WriteTagActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeEpcKey, WriteTagActivity.class);
		((EditText) form(write).getChildAt(1)).setText("300833B2DDD9014000000001");
		Dialog wait = resultToTheSettings(settings, write, form(write).getChildAt(2));
		await("write EPC result", () -> !wait.isShowing());
		assertTrue(reader.commandNames.toString(), reader.commandNames.contains(0x16));
		assertEquals("300833B2DDD9014000000001", hex(reader.field.get(0).epc));
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
