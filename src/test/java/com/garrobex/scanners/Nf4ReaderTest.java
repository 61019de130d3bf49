/*
 * Drives NF4Scanner against an Nf4ReaderStandIn that holds one placed tag, with no real Bluetooth
 * link. Bytes the driver writes go to reader.receive, and each reply is posted to
 * Scanner.processData 10 ms later on the main looper, so run(ms) must be called before any
 * exchange happens. Both driver messages and object callbacks are recorded in messages, with the
 * object kept in Message.obj, and last() picks the latest message of a kind. Tests place or remove
 * tags, configure the posting formats and call a driver method. They then check the tag's memory,
 * the reader's request log or the answering message.
 */
package com.garrobex.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import com.garrobex.scanners.standin.Nf4ReaderStandIn;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The NF4 driver (NF4Scanner + TWN4Chip) against the NF4 reader stand-in: the bytes the driver
 * writes go to the stand-in, its replies come back through Scanner.processData as the Bluetooth
 * service delivers them, and the messages the driver sends to the device handler are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class Nf4ReaderTest {

	static final String UID = "04A1B2C3D4E5F6";

	final Nf4ReaderStandIn reader = new Nf4ReaderStandIn();
	final List<Message> messages = new ArrayList<Message>();
	final Handler main = new Handler(Looper.getMainLooper());
	Scanner scanner;

	@Before
	public void connect() {
		// the device manager opens the shared log before any reader connects
		SdmHandler.gLogger = ScannerHandler.gLogger;
		Context context = RuntimeEnvironment.getApplication();
		scanner = ScannerFactory.createScanner(context, "idChamp NF4-0042", "00:11:22:33:44:55", false, new ScannerCallbacks() {
			@Override
			public void onScannerMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}

			@Override
			public void onScannerObject(String address, int what, Object obj) {
				// Object callbacks are recorded as messages too, with the object in obj, so
				// last(177) can return the posted NdefMessage.
				Message msg = Message.obtain(null, what);
				msg.obj = obj;
				messages.add(msg);
			}

			@Override
			public void onScannerWrite(String address, byte[] data, int cmdNr) {
				// Replies reach processData only when run() moves the looper past their 10 ms
				// delay, never inside this write call; replies to one write keep their order.
				for (final byte[] reply : reader.receive(data)) {
					// a reply takes 10 ms over the air
					main.postDelayed(new Runnable() {
						@Override
						public void run() {
							scanner.processData(reply, reply.length);
						}
					}, 10);
				}
			}
		}, 1);
	}

	@After
	public void release() {
		scanner.releaseResource();
	}

	/**
	 * Starts the driver's setup without idling, so each test follows it with run() to let the
	 * exchange finish; the ID format goes into epc_posting_format.
	 */
	void configure(String idFormat, String userDataFormat) {
		ScannerParams params = new ScannerParams();
		params.epc_posting_format = idFormat;
		params.userdata_posting_format = userDataFormat;
		params.userdata_size = "16";
		scanner.setScannerParams(params);
		scanner.startConfig();
	}

	void run(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	List<String> posted() {
		List<String> out = new ArrayList<String>();
		for (Message m : messages) {
			if (m.what == 112) out.add(new String(m.getData().getByteArray("data")));
		}
		return out;
	}

	/**
	 * Returns the latest recorded message of the kind, or null; tests that expect one dereference
	 * it directly.
	 */
	Message last(int what) {
		Message found = null;
		for (Message m : messages) {
			if (m.what == what) found = m;
		}
		return found;
	}

	@Test
	public void userDataWrittenThenReadBack() {
		Nf4ReaderStandIn.Tag tag = Nf4ReaderStandIn.Tag.ultralight(UID);
		reader.placeTag(tag);
		configure("HEX", "OFF");
		// Gives the setup exchange 300 ms to finish before the write is issued.
		run(300);
		((NF4Scanner) scanner).writeUserData("", "HELLO NF4", 4);
		run(2000);
		// For this driver, a successful user-data write is confirmed by kind 129 with arg1 1.
		assertEquals(1, last(129).arg1);

		// the written card is read again once it has left the field and come back
		reader.removeTag();
		// 1500 ms with no tag lets the driver see that the card has gone, so the same card placed
		// again is read anew.
		run(1500);
		messages.clear();
		configure("HEX", "ASCII");
		reader.placeTag(tag);
		run(3000);
		// The nine characters written at offset 4 come back as typed when user data is read in
		// ASCII.
		assertEquals("HELLO NF4", posted().get(0));
	}

	@Test
	public void userDataOfTheNextTagIsAnswered() {
		Nf4ReaderStandIn.Tag tag = Nf4ReaderStandIn.Tag.ultralight(UID);
		// Puts the four bytes ABCD into block 4.
		tag.blocks[4] = "ABCD".getBytes();
		reader.placeTag(tag);
		configure("HEX", "OFF");
		run(300);
		messages.clear();
		// As the next assertions show, offset 0 with length 1 returns block 4's four bytes as hex
		// 41424344, and this driver answers a successful read with arg1 1.
		scanner.readUserData("", 0, 1);
		run(1500);
		assertEquals(1, last(174).arg1);
		assertEquals("41424344", last(174).getData().getString("string"));
	}

	@Test
	public void ndefWriteWithReadCheckReadsTheTagBack() {
		reader.placeTag(Nf4ReaderStandIn.Tag.ultralight(UID));
		configure("HEX", "OFF");
		run(300);
		// The NDEF bytes are built with the platform's NdefMessage and
		// NdefRecord.createTextRecord.
		byte[] ndef = new NdefMessage(NdefRecord.createTextRecord("en", "stock 42")).toByteArray();
		((NF4Scanner) scanner).writeNDEFMessageWithReadCheck("", ndef, 0);
		run(2000);

		// Kind 130 with arg1 1 confirms the write with read check.
		assertEquals(1, last(130).arg1);
		int lastWrite = -1, lastRead = -1;
		// Keeps the index of the last request with each hex prefix; the read must come after the
		// last write, and that write must not be the very first request.
		for (int i = 0; i < reader.requests.size(); i++) {
			if (reader.requests.get(i).startsWith("0C01")) lastWrite = i;
			if (reader.requests.get(i).startsWith("0C0004")) lastRead = i;
		}
		assertTrue("NDEF read back after the write", lastRead > lastWrite && lastWrite > 0);
	}

	@Test
	public void ndefWrittenToAnIso15693TagIsReadBackAsAnNdefMessage() {
		Nf4ReaderStandIn.Tag tag = Nf4ReaderStandIn.Tag.iso15693("E004010012345678");
		reader.placeTag(tag);
		configure("HEX", "OFF");
		run(300);
		NdefMessage ndef = new NdefMessage(NdefRecord.createUri("https://example.com/item/42"));
		((NF4Scanner) scanner).writeNDEFMessage("", ndef.toByteArray(), 0);
		run(2000);
		assertEquals(1, last(129).arg1);

		reader.removeTag();
		run(1500);
		configure("HEX", "NDEF");
		reader.placeTag(tag);
		run(3000);
		// NdefMessage.equals compares records, so the object posted as kind 177 must carry the
		// same URI record that was written.
		assertEquals(ndef, last(177).obj);
	}

	@Test
	public void userDataWriteOnACardWithoutUserMemoryReportsAFailure() {
		// For this LF card the driver's user-data write is answered with arg1 0.
		reader.placeTag(Nf4ReaderStandIn.Tag.lf(0x4F, 26, "0123ABCD"));
		configure("HEX", "OFF");
		run(300);
		((NF4Scanner) scanner).writeUserData("", "ABCD", 4);
		run(1500);
		assertEquals(0, last(129).arg1);
	}

	@Test
	public void afiIsWrittenToTheNextTag() {
		Nf4ReaderStandIn.Tag tag = Nf4ReaderStandIn.Tag.iso15693("E004010012345678");
		reader.placeTag(tag);
		configure("HEX", "OFF");
		run(300);
		((NF4Scanner) scanner).writeAFI((byte) 0x87);
		// The AFI reaches the ISO 15693 tag already in the field, and kind 210 answers with arg1
		// 0.
		run(1500);
		assertEquals(0, last(210).arg1);
		assertEquals(0x87, tag.afi);
	}

	@Test
	public void setTagTypesFollowsALostVersionReply() {
		// Requests starting with 0004 get no reply, so the driver's first request times out within
		// the 1200 ms run.
		reader.ignore.add("0004");
		reader.placeTag(Nf4ReaderStandIn.Tag.ultralight(UID));
		configure("HEX", "OFF");
		run(1200);
		// the version request timed out; the tag-type step of the setup still runs, with the
		// types of the credential profile (MIFARE on)
		assertEquals("0004FF", reader.requests.get(0));
		assertTrue(reader.requests.get(1).startsWith("0502"));
		// Bit 0 of the reader's HF mask is set by the tag-type request that follows the lost
		// reply.
		assertEquals(1, reader.getHfMask() & 1);
	}

	@Test
	public void ioProxCardRawPacIsLabelledIoProx() {
		// Points the device manager's folder at the app's files directory before the LF card is
		// read.
		ConstantsSdm.FOLDER_PATH = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		reader.placeTag(Nf4ReaderStandIn.Tag.lf(0x4C, 26, "02A4C6E9"));
		configure("HEX", "OFF");
		run(1500);
		// Kind 183 carries the label and the raw data joined by a comma.
		assertEquals("ioProx 26-bit,02A4C6E9", last(183).getData().getString("string"));
	}

	@Test
	public void unreadableTagIdShowsTheDialogThenAToast() {
		// a card that reports no ID bytes
		reader.placeTag(new Nf4ReaderStandIn.Tag(0x85, 0, new byte[0]));
		configure("HEX", "OFF");
		run(2500);
		// Only kinds 206 and 14 are kept, in arrival order, so the asserts check which one came
		// first.
		List<Integer> answers = new ArrayList<Integer>();
		for (Message m : messages) {
			if (m.what == 206 || m.what == 14) answers.add(m.what);
		}
		assertEquals(206, (int) answers.get(0));
		assertEquals(14, (int) answers.get(1));
	}

	@Test
	public void nothingToPostIsReportedAndPendingWriteStillRuns() {
		reader.placeTag(Nf4ReaderStandIn.Tag.ultralight(UID));
		// With both the ID and user data formats OFF nothing is posted, and kind 14 carries the
		// toast text instead.
		configure("OFF", "OFF");
		run(1500);
		Message toast = last(14);
		assertEquals("CSN and UserData are set to OFF, so nothing posted", toast.getData().getString("string"));

		((NF4Scanner) scanner).writeUserData("", "ABCD", 4);
		run(1500);
		// A write requested after such a read is still carried out: kind 129 answers with arg1 1,
		// and block 4 holds the written bytes.
		assertEquals(1, last(129).arg1);
		assertEquals("ABCD", new String(reader.getTag().blocks[4]));
	}
}
