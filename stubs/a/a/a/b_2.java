/*
 * Stand-in for the FTDI "Java D2XX for Android" library (d2xx.jar, com.ftdi.j2xx.D2xxManager),
 * which the project imports under its scrambled name a.a.a.b (written a.a.a.b_2 here). The real
 * jar is not served by any public registry. This stand-in keeps the members SioUsbDevice calls and
 * does the work over Android's USB host API: FTDI chips are recognised by their vendor id (0x0403)
 * or by a VID/PID pair added with a(int,int), and opened as an a.a.a.d (FT_Device).
 */
package a.a.a;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

public class b_2 {

	/** D2xxManager.D2xxException */
	public static class c_2 extends Exception {
		public c_2(String msg) {
			super(msg);
		}
	}

	public static final int FTDI_VID = 0x0403;

	private static b_2 instance = null;

	private final UsbManager usbManager;
	private final ArrayList<int[]> vidPids = new ArrayList<int[]>();
	private final ArrayList<UsbDevice> deviceInfoList = new ArrayList<UsbDevice>();

	private b_2(Context context) {
		usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
		// the chips FTDI ships with its own vendor id
		vidPids.add(new int[] {FTDI_VID, 0x6001});
		vidPids.add(new int[] {FTDI_VID, 0x6010});
		vidPids.add(new int[] {FTDI_VID, 0x6011});
		vidPids.add(new int[] {FTDI_VID, 0x6014});
		vidPids.add(new int[] {FTDI_VID, 0x6015});
	}

	/** getInstance(Context) */
	public static synchronized b_2 b(Context context) throws c_2 {
		if (context == null)
			throw new c_2("context is null");
		if (instance == null) {
			instance = new b_2(context);
			if (instance.usbManager == null) {
				instance = null;
				throw new c_2("no USB host service");
			}
		}
		return instance;
	}

	/** setVIDPID(vid, pid): adds a VID/PID pair to the devices treated as FTDI */
	public synchronized boolean a(int vid, int pid) {
		if (vid == 0 || pid == 0)
			return false;
		for (int[] vp : vidPids) {
			if (vp[0] == vid && vp[1] == pid)
				return true;
		}
		vidPids.add(new int[] {vid, pid});
		return true;
	}

	/** createDeviceInfoList(Context): number of FTDI devices attached */
	public synchronized int a(Context context) {
		deviceInfoList.clear();
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		if (devices != null) {
			for (UsbDevice dev : devices.values()) {
				if (b(dev))
					deviceInfoList.add(dev);
			}
		}
		return deviceInfoList.size();
	}

	/** isFtDevice(UsbDevice) */
	public synchronized boolean b(UsbDevice device) {
		if (device == null)
			return false;
		if (device.getVendorId() == FTDI_VID)
			return true;
		for (int[] vp : vidPids) {
			if (vp[0] == device.getVendorId() && vp[1] == device.getProductId())
				return true;
		}
		return false;
	}

	/** openByUsbDevice(Context, UsbDevice): null when the device is not FTDI or cannot be opened */
	public synchronized d a(Context context, UsbDevice device) {
		if (!b(device))
			return null;
		if (!usbManager.hasPermission(device))
			return null;
		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null)
			return null;
		d dev = new d(device, connection);
		if (!dev.j()) {
			dev.a();
			return null;
		}
		return dev;
	}
}
