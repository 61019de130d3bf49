// Stand-in for the device vendor's UART manager system service (the EM companion package
// com.garrobex.serialdevicemanager.uartmsp), which the empower UART API binds with the action
// com.garrobex.serialdevicemanager.uart.BIND_API. It lists the module UARTs among the USB devices
// the UsbManager reports (the EM module ids), opens them, and carries what a module transmits
// (moduleTransmit) to the app, which reads it; what the app writes is taken.
package com.garrobex.serialdevicemanager.uartmsp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.internal.IAvailabilityCallback;
import com.welvavex.empower.uart.internal.IUartDevice;
import com.welvavex.empower.uart.internal.IUartEventListener;
import com.welvavex.empower.uart.internal.IUartManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UartManagerStandInService extends Service {
    public static final int VERSION = 1;
    /** VID/PID pairs of the EM module UARTs. */
    static final int[][] MODULE_IDS = {{0x403, 0x6FA0}, {0x403, 0x6FA1}, {0x09D8, 0x0428}, {0x403, 0x6FA3}, {0x403, 0x6FA2}};

    private static final Object sLock = new Object();
    private static final HashMap<String, OpenDevice> sOpen = new HashMap<String, OpenDevice>();
    private static final HashMap<String, LinkedList<Byte>> sPendingRx = new HashMap<String, LinkedList<Byte>>();
    private static final List<IAvailabilityCallback> sCallbacks = new ArrayList<IAvailabilityCallback>();
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static boolean isModule(UsbDevice device) {
        for (int[] id : MODULE_IDS)
            if (device.getVendorId() == id[0] && device.getProductId() == id[1])
                return true;
        return false;
    }

    static UartDeviceInfo[] listModules(Context context) {
        ArrayList<UartDeviceInfo> list = new ArrayList<UartDeviceInfo>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            int bay = 0;
            for (UsbDevice device : usbManager.getDeviceList().values())
                if (isModule(device))
                    list.add(new UartDeviceInfo(bay++, device));
        }
        return list.toArray(new UartDeviceInfo[0]);
    }

    // ---- the module side --------------------------------------------------------------------

    /** Bytes the module in front of the UART sends; the app reads them. */
    public static void moduleTransmit(String usbDeviceName, byte[] bytes) {
        OpenDevice device;
        synchronized (sLock) {
            device = sOpen.get(usbDeviceName);
            if (device == null) {
                LinkedList<Byte> pending = sPendingRx.get(usbDeviceName);
                if (pending == null) {
                    pending = new LinkedList<Byte>();
                    sPendingRx.put(usbDeviceName, pending);
                }
                for (byte b : bytes) pending.add(b);
                return;
            }
        }
        device.receive(bytes);
    }

    /** Forgets every open device, pending byte and callback (between runs). */
    public static void reset() {
        synchronized (sLock) {
            sOpen.clear();
            sPendingRx.clear();
            sCallbacks.clear();
        }
    }

    private static void removeCallback(IAvailabilityCallback cb) {
        synchronized (sLock) {
            for (int i = 0; i < sCallbacks.size(); i++)
                if (sCallbacks.get(i).asBinder() == cb.asBinder()) {
                    sCallbacks.remove(i);
                    return;
                }
        }
    }

    // ---- the service -------------------------------------------------------------------------

    private final IUartManager.Stub mBinder = new IUartManager.Stub() {
        @Override
        public UartDeviceInfo[] getDeviceInfoList() {
            return listModules(sContext != null ? sContext : UartManagerStandInService.this);
        }

        @Override
        public int getVersion() {
            return VERSION;
        }

        @Override
        public boolean isDeviceAvailable(UartDeviceInfo devInfo) {
            if (devInfo == null || devInfo.getUsbDevice() == null)
                return false;
            String name = devInfo.getUsbDevice().getDeviceName();
            for (UartDeviceInfo info : getDeviceInfoList())
                if (info.getUsbDevice().getDeviceName().equals(name)) {
                    synchronized (sLock) {
                        return !sOpen.containsKey(name);
                    }
                }
            return false;
        }

        @Override
        public IUartDevice openDevice(UartDeviceInfo devInfo, int baudRate, String dataBits, String parity,
                                      String stopBits, String flowControl, int flowValue1, int flowValue2,
                                      IBinder clientToken) {
            if (!isDeviceAvailable(devInfo) || baudRate <= 0)
                return null;
            String name = devInfo.getUsbDevice().getDeviceName();
            OpenDevice device = new OpenDevice(devInfo, baudRate);
            LinkedList<Byte> pending;
            synchronized (sLock) {
                sOpen.put(name, device);
                pending = sPendingRx.remove(name);
            }
            if (pending != null) {
                byte[] bytes = new byte[pending.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = pending.get(i);
                device.receive(bytes);
            }
            return device;
        }

        @Override
        public void registerAvailabilityCallback(IAvailabilityCallback callback) {
            synchronized (sLock) {
                for (IAvailabilityCallback cb : sCallbacks)
                    if (cb.asBinder() == callback.asBinder())
                        return;
                sCallbacks.add(callback);
            }
        }

        @Override
        public void unregisterAvailabilityCallback(IAvailabilityCallback callback) {
            removeCallback(callback);
        }
    };

    /** One opened module UART. Reads wait up to 100 ms for bytes. */
    static class OpenDevice extends IUartDevice.Stub {
        final UartDeviceInfo info;
        final LinkedList<Byte> rx = new LinkedList<Byte>();
        int baudRate;
        boolean dtr, rts, brk;
        volatile boolean closed = false;
        IUartEventListener listener;
        int mask;

        OpenDevice(UartDeviceInfo info, int baudRate) {
            this.info = info;
            this.baudRate = baudRate;
        }

        void receive(byte[] bytes) {
            IUartEventListener l;
            synchronized (rx) {
                for (byte b : bytes) rx.add(b);
                rx.notifyAll();
                l = (mask & 1) != 0 ? listener : null;
            }
            if (l != null) {
                try {
                    l.onBytesAvailable(bytes.length);
                } catch (RemoteException e) {
                    listener = null;
                }
            }
        }

        @Override public boolean setDtr(boolean on) { dtr = on; return !closed; }
        @Override public boolean setRts(boolean on) { rts = on; return !closed; }
        @Override public boolean setBreak(boolean on) { brk = on; return !closed; }

        @Override
        public void close() {
            closed = true;
            synchronized (sLock) {
                sOpen.remove(info.getUsbDevice().getDeviceName());
            }
            synchronized (rx) {
                rx.notifyAll();
            }
        }

        @Override public UartDeviceInfo getInfo() { return info; }
        @Override public int getLineStatus() { return 0; }
        @Override public int getModemStatus() { return (dtr ? 0x20 : 0) | (rts ? 0x10 : 0); }

        @Override
        public void setEventListener(IUartEventListener l, int m) {
            synchronized (rx) {
                listener = l;
                mask = l == null ? 0 : m;
            }
        }

        @Override public boolean setChars(int eventChar, boolean eventCharEnabled, int errorChar, boolean errorCharEnabled) { return !closed; }
        @Override public boolean setDataCharacteristics(String dataBits, String parity, String stopBits) { return !closed; }
        @Override public boolean setFlowControl(String flowControl, int flowValue1, int flowValue2) { return !closed; }

        @Override
        public boolean setBaudRate(int baud) {
            if (closed || baud <= 0)
                return false;
            baudRate = baud;
            return true;
        }

        @Override
        public int bytesAvailable() {
            synchronized (rx) {
                return rx.size();
            }
        }

        @Override
        public boolean purge(String purgeType) {
            if (!"TX_BUF".equals(purgeType)) {
                synchronized (rx) {
                    rx.clear();
                }
            }
            return !closed;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            synchronized (rx) {
                if (closed)
                    return -3;
                if (rx.isEmpty()) {
                    try {
                        rx.wait(100);
                    } catch (InterruptedException e) {
                        return -2;
                    }
                }
                if (closed)
                    return -3;
                int n = 0;
                while (n < length && offset + n < buffer.length && !rx.isEmpty())
                    buffer[offset + n++] = rx.removeFirst();
                return n;
            }
        }

        @Override
        public int write(byte[] buffer, int length, boolean cookies) {
            if (closed)
                return -1;
            return Math.min(length, buffer.length);
        }
    }
}
