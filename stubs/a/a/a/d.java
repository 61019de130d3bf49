/*
 * Stand-in for com.ftdi.j2xx.FT_Device of the FTDI "Java D2XX for Android" library, imported by the
 * project under its scrambled name a.a.a.d. It keeps the members SioUsbDevice calls and talks to
 * the chip over Android's USB host API: the FTDI vendor requests (reset, modem control, flow
 * control, baud rate, data characteristics, bit mode) go out as control transfers on interface 0,
 * writes as bulk OUT transfers, and a reader thread fills the receive queue from the bulk IN
 * endpoint through UsbRequest (a byte per request, which is what Robolectric's USB shadows carry;
 * the per-packet modem status bytes of a real chip are not modelled). Like the chip, which sends
 * what it has when a 62-byte packet is full or its 16 ms latency timer runs out, received bytes
 * reach the receive queue in those packets.
 */
package a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class d {

	private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
	private static final int SIO_RESET = 0;
	private static final int SIO_MODEM_CTRL = 1;
	private static final int SIO_SET_FLOW_CTRL = 2;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	private static final int SIO_SET_BITMODE = 0x0B;
	private static final int TIMEOUT_MS = 1000;

	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbRequest inRequest;
	private Thread readerThread;
	private volatile boolean open;
	private static final int PACKET_DATA = 62;
	private static final long LATENCY_MS = 16;
	private final ByteArrayOutputStream rxQueue = new ByteArrayOutputStream();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private long lastByteTime = 0;

	d(UsbDevice device, UsbDeviceConnection connection) {
		this.connection = connection;
		if (device.getInterfaceCount() > 0) {
			usbInterface = device.getInterface(0);
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					inEndpoint = ep;
				else
					outEndpoint = ep;
			}
		}
		open = usbInterface != null && inEndpoint != null && outEndpoint != null
				&& connection.claimInterface(usbInterface, true);
		if (open)
			startReader();
	}

	private void startReader() {
		inRequest = new UsbRequest();
		if (!inRequest.initialize(connection, inEndpoint)) {
			open = false;
			return;
		}
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteBuffer buf = ByteBuffer.allocate(1);
				while (open) {
					buf.clear();
					if (!inRequest.queue(buf, 1))
						break;
					UsbRequest done = connection != null ? connection.requestWait() : null;
					if (done != inRequest || !open)
						break;
					int n = buf.position();
					if (n > 0) {
						synchronized (rxQueue) {
							pending.write(buf.array(), 0, n);
							lastByteTime = System.currentTimeMillis();
							if (pending.size() >= PACKET_DATA)
								flush();
						}
					}
				}
			}
		}, "ftdi-d2xx-reader");
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/** Moves the chip's pending bytes to the receive queue (caller holds rxQueue). */
	private void flush() {
		byte[] packet = pending.toByteArray();
		rxQueue.write(packet, 0, packet.length);
		pending.reset();
	}

	private void flushOnLatency() {
		if (pending.size() > 0 && System.currentTimeMillis() - lastByteTime >= LATENCY_MS)
			flush();
	}

	private boolean control(int request, int value, int index) {
		if (!open)
			return false;
		return connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, TIMEOUT_MS) >= 0;
	}

	/** restartInTask() */
	public void k() {
	}

	/** isOpen() */
	public boolean j() {
		return open;
	}

	/** purge(flags): 1 RX, 2 TX */
	public boolean a(byte flags) {
		if ((flags & 1) != 0) {
			synchronized (rxQueue) {
				rxQueue.reset();
				pending.reset();
			}
			control(SIO_RESET, 1, 0);
		}
		if ((flags & 2) != 0)
			control(SIO_RESET, 2, 0);
		return open;
	}

	/** getQueueStatus(): bytes waiting in the receive queue */
	public int f() {
		if (!open)
			throw new NullPointerException("device closed");
		synchronized (rxQueue) {
			flushOnLatency();
			return rxQueue.size();
		}
	}

	/** read(data, length): takes up to length bytes from the receive queue */
	public int a(byte[] data, int length) {
		if (!open)
			return -1;
		synchronized (rxQueue) {
			byte[] all = rxQueue.toByteArray();
			int n = Math.min(Math.min(length, data.length), all.length);
			System.arraycopy(all, 0, data, 0, n);
			rxQueue.reset();
			rxQueue.write(all, n, all.length - n);
			return n;
		}
	}

	/** write(data, length, wait) */
	public int a(byte[] data, int length, boolean wait) {
		if (!open)
			return -1;
		int n = connection.bulkTransfer(outEndpoint, data, Math.min(length, data.length), TIMEOUT_MS);
		return n < 0 ? -1 : n;
	}

	/** close() */
	public synchronized void a() {
		open = false;
		if (inRequest != null) {
			inRequest.close();
			inRequest = null;
		}
		if (connection != null) {
			// the interface is claimed only when it has both bulk endpoints
			if (usbInterface != null && inEndpoint != null && outEndpoint != null)
				connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}

	/** setBitMode(mask, mode) */
	public boolean a(byte mask, byte mode) {
		return control(SIO_SET_BITMODE, ((mode & 0xFF) << 8) | (mask & 0xFF), 0);
	}

	/** setBaudRate(baud) with the FT232R divisor encoding (3 MHz base clock, eighths) */
	public boolean a(int baud) {
		if (baud <= 0)
			return false;
		int divisor8 = (3000000 * 8 + baud / 2) / baud;
		int whole = divisor8 >> 3;
		int[] frac = {0, 3, 2, 4, 1, 5, 6, 7};
		int value = whole | (frac[divisor8 & 7] << 14);
		if (whole == 1 && (divisor8 & 7) == 0)
			value = 0;
		return control(SIO_SET_BAUD_RATE, value & 0xFFFF, (value >> 16) & 0xFFFF);
	}

	/** setDataCharacteristics(dataBits, stopBits, parity) */
	public boolean a(byte dataBits, byte stopBits, byte parity) {
		int value = (dataBits & 0x0F) | ((parity & 0x07) << 8) | ((stopBits & 0x03) << 11);
		return control(SIO_SET_DATA, value, 0);
	}

	/** setFlowControl(flowControl, xon, xoff) */
	public boolean a(short flowControl, byte xon, byte xoff) {
		return control(SIO_SET_FLOW_CTRL, ((xoff & 0xFF) << 8) | (xon & 0xFF), flowControl & 0xFFFF);
	}

	/** setDtr() */
	public boolean l() {
		return control(SIO_MODEM_CTRL, 0x0101, 0);
	}

	/** clrDtr() */
	public boolean o() {
		return control(SIO_MODEM_CTRL, 0x0100, 0);
	}
}
