/*
 * Drives the EUAScanner built by ScannerFactory against an EuaReaderStandIn that holds one tag,
 * with no real Bluetooth link in between. Each byte array the driver writes goes through
 * onScannerWrite to reader.receive. Each reply is posted back to Scanner.processData 10 ms later
 * on the main looper, so nothing moves until a test idles that looper. Messages the driver sends
 * are copied into messages, where posted() collects the posted data and first() finds the earliest
 * message of a kind. Each test configures the driver and then checks the reader's state and the
 * recorded messages.
 */
package com.garrobex.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import com.garrobex.scanners.standin.EuaReaderStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EUA UHF driver (EUAScanner on the AVP framing of ScanfobQIDScanner) against the EUA reader
 * stand-in, joined as the Bluetooth service joins them: driver bytes to the reader, reader
 * bytes into Scanner.processData, driver messages recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class EuaReaderTest {

	/**
	 * Holds the reader's field, power and inventory flag, which the tests assert on once the
	 * driver has configured it.
	 */
	final EuaReaderStandIn reader = new EuaReaderStandIn();
	/**
	 * Holds every message the driver sends, in arrival order; tests clear it so they see only what
	 * follows a step.
	 */
	final List<Message> messages = new ArrayList<Message>();
	final Handler main = new Handler(Looper.getMainLooper());
	Scanner scanner;

	@Before
	public void connect() {
		Context context = RuntimeEnvironment.getApplication();
		// The first test asserts that these arguments make the factory return an EUAScanner.
		scanner = ScannerFactory.createScanner(context, "idChamp EUA-77", "00:11:22:33:44:66", false, new ScannerCallbacks() {
			@Override
			public void onScannerMessage(Message msg) {
				// Message.obtain(msg) takes a copy, so the record keeps the values as sent even if
				// the sender recycles or reuses the original.
				messages.add(Message.obtain(msg));
			}

			@Override
			public void onScannerObject(String address, int what, Object obj) {
			}

			@Override
			public void onScannerWrite(String address, byte[] data, int cmdNr) {
				// The reader handles the write at once, but its replies are only queued; they are
				// handled when the looper is idled.
				deliver(reader.receive(data));
			}
		}, 1);
		// One tag, given as EPC, TID and user-memory hex, is in the field for every test.
		reader.field.add(new EuaReaderStandIn.Tag("E28011606000020ABCDEF012", "E2801160200074CF", "48454C4C4F000000"));
	}

	/**
	 * Posts each reply instead of calling processData at once, so a reply is never handled inside
	 * the driver's own write call; all replies to one write share the same 10 ms due time, and the
	 * main looper runs them in the order they were posted.
	 */
	void deliver(List<byte[]> replies) {
		for (final byte[] reply : replies) {
			// a reply takes 10 ms over the air
			main.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanner.processData(reply, reply.length);
				}
			}, 10);
		}
	}

	/**
	 * Sets a full parameter set and starts the driver's setup; at 10 ms per reply, 100 ms of
	 * looper time lets the setup exchange finish before the test asserts.
	 */
	void configure(boolean constantRead, String tidFormat, String userDataFormat) {
		ScannerParams params = new ScannerParams();
		params.epc_posting_format = "HEX";
		params.tid_posting_format = tidFormat;
		params.userdata_posting_format = userDataFormat;
		params.userdata_size = "8";
		params.rfid_constant_read = constantRead;
		// the settings store the percent shown minus 1: 50 % of 500 mW
		params.rfid_reader_power = 49;
		scanner.setScannerParams(params);
		scanner.startConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	List<String> posted() {
		List<String> out = new ArrayList<String>();
		for (Message m : messages) {
			// Only messages of kind 112 carry posted text, as bytes under the key data; they are
			// decoded with the platform's default charset.
			if (m.what == 112) out.add(new String(m.getData().getByteArray("data")));
		}
		return out;
	}

	/**
	 * Returns the earliest recorded message of the given kind, or null; callers dereference it
	 * directly, so a missing message fails the test with a NullPointerException.
	 */
	Message first(int what) {
		for (Message m : messages) {
			if (m.what == what) return m;
		}
		return null;
	}

	@Test
	public void inventoryPostsTheEpcAfterSetup() {
		assertTrue(scanner instanceof EUAScanner);
		configure(true, "OFF", "OFF");

		assertEquals(250, reader.powerMw);
		Message info = first(12);
		assertEquals(1, info.arg2);
		assertTrue(info.getData().getString("string").contains("Model: EUA-900"));
		assertTrue(first(156) != null);
		// Constant read was requested, so the inventory stays running, and the single tag's EPC in
		// HEX, with TID and user data OFF, is the first thing posted.
		assertTrue(reader.isInventoryOn());
		assertEquals("E28011606000020ABCDEF012", posted().get(0));
	}

	@Test
	public void lowestPowerShownIsSentAsIs() {
		// Only the power is set here; every other parameter keeps its ScannerParams default.
		ScannerParams params = new ScannerParams();
		params.rfid_reader_power = 0;
		scanner.setScannerParams(params);
		scanner.startConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// shown as 1 %: 5 of the 500 mW
		assertEquals(5, reader.powerMw);
	}

	@Test
	public void userDataOfTheTagReadLastIsAnswered() {
		configure(true, "OFF", "OFF");
		// Cleared so that first(174) finds the answer to this read and not a message sent during
		// setup.
		messages.clear();
		// Word offset 1 and count 2 are read from the tag the inventory found; arg1 0 marks the
		// success.
		scanner.readUserData("", 1, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Message answer = first(174);
		assertEquals(0, answer.arg1);
		// two words from word 1 of "HELLO\0\0\0"
		assertEquals("4C4C4F00", answer.getData().getString("string"));
		// the constant read goes on
		assertTrue(reader.isInventoryOn());
	}

	@Test
	public void userDataReadWithNoTagReadIsRefused() {
		// With constant read off no inventory runs, so the driver has no tag read when the request
		// arrives and answers arg1 1 instead of 0.
		configure(false, "OFF", "OFF");
		scanner.readUserData("", 0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, first(174).arg1);
	}

	@Test
	public void inventoryPostsEpcWithTidAndUserData() {
		// A TID posted as HEX is joined to the EPC with a comma.
		configure(true, "HEX", "OFF");
		assertEquals("E28011606000020ABCDEF012,E2801160200074CF", posted().get(0));

		// Cleared so that posted().get(0) is the first post after the second configuration.
		messages.clear();
		// The expected text shows that the zero bytes after HELLO in the user memory are not
		// posted.
		configure(true, "OFF", "ASCII");
		// the EPC stops the inventory and reads the user memory of that tag
		assertEquals("E28011606000020ABCDEF012,HELLO", posted().get(0));
	}
}
