package com.garrobex.siousblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.loggerlib.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/**
 * A USB serial reader (an FTDI chip, through the D2XX stand-in over Robolectric's USB shadows) is
 * listed, asked for permission, opened and read the way SdmHandler's USB receiver and the SDM's
 * connect drive SioUSB; its bytes come out as message 112 and its states as 113.
 */
@RunWith(RobolectricTestRunner.class)
public class SioUsbTest {

    static UsbDevice usbDevice(String path, int vid, int pid) throws Exception {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
        itf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 50);
        cfg.setInterfaces(new Parcelable[] {itf});
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        return (UsbDevice) ReflectionHelpers.callConstructor((Class) UsbDevice.class,
                ClassParameter.from(String.class, path), ClassParameter.from(int.class, vid),
                ClassParameter.from(int.class, pid), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {cfg}),
                ClassParameter.from(serialReader, java.lang.reflect.Proxy.newProxyInstance(serialReader.getClassLoader(),
                        new Class<?>[] {serialReader}, (proxy, method, args) -> null)), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    final ArrayList<Message> messages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            messages.add(copy);
        }
    };

    Message waitFor(int what, int arg1) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what && (arg1 < 0 || m.arg1 == arg1))
                    return m;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void attachedReaderIsListedPermittedOpenedReadAndLost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice reader = usbDevice("/dev/bus/usb/001/002", 0x0403, 0x6001);
        UsbDevice other = usbDevice("/dev/bus/usb/001/003", 0x1234, 0x0001);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
        shadowOf(usbManager).addOrUpdateUsbDevice(other, false);

        SioUSB sioUsb = SioUSB.getInstance(context);
        sioUsb.init(new Logger());
        final ArrayList<UsbDevice> found = new ArrayList<>();
        final ArrayList<UsbDevice> lost = new ArrayList<>();
        sioUsb.setCallbacksDiscover(new iSDMCallbackDiscoverUSB() {
            @Override public void onFoundUSBDevice(UsbDevice device) { found.add(device); }
            @Override public void onLostUSBDevice(UsbDevice device) { lost.add(device); }
        });

        // discovery lists every attached device, not only the first
        sioUsb.postListOfAttachedUSBDevices();
        assertEquals(2, found.size());

        // connect without permission asks for it (a mutable PendingIntent on API 31+)
        String address = SioUSBUtils.getUSBDeviceAddress(reader);
        sioUsb.connect(handler, reader.getDeviceName(), address, "idChamp NF4");
        assertTrue(messages.isEmpty());

        // the user grants it: the permission broadcast makes SdmHandler open the device
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        assertTrue(sioUsb.openDevice(reader));
        Message connected = waitFor(ConstantsUSB.MSG_CONNECTION_STATUS, SioUSB.STATE_CONNECTED);
        assertNotNull(connected);
        assertEquals("PID:0x6001\nVID:0x403", connected.getData().getString("address"));

        // the reader sends a scan
        Object thread = ReflectionHelpers.getField(sioUsb.m_devices.get(0), "m_thread");
        Object ftDev = ReflectionHelpers.getField(thread, "ftDev");
        UsbDeviceConnection connection = ReflectionHelpers.getField(ftDev, "connection");
        shadowOf(connection).writeIncomingData("04A1B2C3\r".getBytes());
        StringBuilder received = new StringBuilder();
        for (int i = 0; i < 200 && received.length() < 9; i++) {
            Message data = waitFor(ConstantsUSB.MSG_RECEIVE_DATA, -1);
            assertNotNull(data);
            messages.remove(data);
            received.append(new String(data.getData().getByteArray("data"), 0, data.arg1));
        }
        assertEquals("04A1B2C3\r", received.toString());

        // detached: closed and reported lost to the SDM and to discovery
        sioUsb.closeDevice(reader);
        sioUsb.setLostDevice(reader);
        assertNotNull(waitFor(ConstantsUSB.MSG_CONNECTION_STATUS, SioUSB.STATE_CONNECTION_LOST));
        assertEquals(1, lost.size());
        assertTrue(sioUsb.m_devices.isEmpty());
    }
}
