/*
 * Drives USB serial readers through the Welvavex UART library and relays their traffic to the rest
 * of the device manager. init acquires the UartManager. When ApiCallback reports the connection,
 * it registers AvailablCallback and refreshes the device list, which also registers each USB
 * device in DeviceListSingleton; 500 ms later it asks SdmHandler to reconnect the first listed
 * device. openWelvavexUsbEM opens the entry whose address matches and starts a thread running
 * readLoop, which posts received bytes as MSG_RECEIVE_DATA to the handler given to the open call;
 * setState posts MSG_CONNECTION_STATUS to that same handler. One mUartDevice and one mReadThread
 * are shared by the open, read, write and deinit paths, so opening another device replaces the
 * references to the previous one.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.welvavex.empower.uart.UartApiStatusCallback;
import com.welvavex.empower.uart.UartDevice;
import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.UartEventListener;
import com.welvavex.empower.uart.UartException;
import com.welvavex.empower.uart.UartManager;

@SuppressLint("NewApi")
public class WelvavexEM
{
    private static final String TAG = "UART_Welvavex";
    private static final boolean D = true;

    // Member fields

    public static final  int ASSIGNED_USB_DEVICE_RS3  = 0;
    public static final  int ASSIGNED_USB_DEVICE_RS4  = 1;
    public static final  int ASSIGNED_USB_DEVICE_NF2 = 2;
    public static final  int ASSIGNED_USB_DEVICE_OEM200 = 3;
    public static final  int ASSIGNED_USB_DEVICE_NF4   = 4;
    /**
     * Each address is compared by exact string equality with SioUSBUtils.getUSBDeviceAddress
     * output, so the embedded newline and the hex spelling must match character for character.
     */
    public static final  String sNomadAddrRS3 = "PID:0x6FA0\n" + "VID:0x403" ;
    public static final  String sNomadAddrRS4 = "PID:0x6FA1\n" + "VID:0x403" ;
    public static final  String sNomadAddrNF2 = "PID:0x428\n" + "VID:0x9D8" ;
    public static final  String sNomadAddrOEM200 = "PID:0x6FA3\n" + "VID:0x403" ;
    public static final  String sNomadAddrNF4 = "PID:0x6FA2\n" + "VID:0x403" ;
    /**
     * Entries are indexed by the ASSIGNED_USB_DEVICE_* constants in addToDeviceManagerList, and
     * getBaudEM compares device names against these entries by position.
     */
    public static final  String[] ASSIGNED_USB_DEVICE_NAMES_EM = {"idChamp EM-RS3", "idChamp EM-RS4", "idChamp EM-NF2","idChamp EM-NF3","idChamp NF4"};

    /**
     * The single open device: readLoop reads from it, writeWelvavex writes to it, and deinit
     * closes it and sets it to null.
     */
    private UartDevice mUartDevice;

    Context mContext;
    /**
     * Filled by updateUartDeviceList and set to null on API disconnect. While it is null,
     * openWelvavexUsbEM finds no device and the delayed auto-connect does nothing.
     */
    UartDeviceInfo[] mUartDeviceInfo = null;
    private Thread mReadThread;
    private UartManager mUartManager = null;
    /**
     * The same callback object is passed to acquireInstance in init and to releaseInstance in
     * deinit.
     */
    private final WelvavexEM.ApiCallback mApiCallback = new WelvavexEM.ApiCallback();
    SdmHandler sdmHandler = null;
    DeviceListSingleton devListSingl = null;
    /**
     * Set by the delayed auto-connect and only read in the availability log line.
     */
    boolean bFirstConnect = false;
    /**
     * Set by init; isWelvavexDevice, and so openWelvavexUsbEM, return false until it is true.
     */
    boolean bInit = false;

    // Handler
    Handler handler_parse;

    /**
     * Last state passed to setState; it changes only while handler_parse is non-null.
     */
    private int mState;

    /**
     * Constructor.
     *
     */
    WelvavexEM(Context _context) {

        mContext = _context;

    }


    /**
     * Unregisters the availability callback and closes the device before stopping the reader
     * thread. The join waits until readLoop has returned, so the reader no longer touches
     * mUartDevice when the field is cleared.
     */
    public void deinit() {


        SdmHandler.gLogger.putt("WelvavexEM.UartManager.releaseInstance\n");
        if (mUartDevice != null) {
            try {
                if (mUartManager != null) {
                    mUartManager.unregisterAvailabilityCallback(mAvailabilityCallback);
                }
                mUartDevice.close();
            } catch (UartException e) {
                e.printStackTrace();
            }
        }
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join();
            } catch (InterruptedException ignored) { }
            mReadThread = null;
        }
        mUartDevice = null;

        // Releases the manager with the same ApiCallback instance that init registered.
        UartManager.releaseInstance(mApiCallback);

    }

    /**
     * Must run before isWelvavexDevice or an open, which otherwise return false. The callback and
     * its Handler are created before acquireInstance because onUartApiConnected registers them.
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    public void init() {

        bInit = true;
        mAvailabilityCallback = new AvailablCallback();
        mAvailablHandler = new Handler();
        SdmHandler.gLogger.putt("WelvavexEM.UartManager.acquireInstance\n");
        UartManager.acquireInstance(mContext.getApplicationContext(), mApiCallback);
        // These singletons are used later by the delayed auto-connect, by AvailablCallback and by
        // addToDeviceManagerList; all of those dereference them without a null check.
        sdmHandler = SdmSingleton.getInstance();
        devListSingl = DeviceListSingleton.getInstance();
    }

    /**
     * address must be non-null, since equals is called on it. Only the five sNomadAddr* strings
     * match, for example "PID:0x6FA1\nVID:0x403" gives true.
     */
    public boolean isWelvavexDevice(String address) {
        if (!bInit) {
            SdmHandler.gLogger.putt("isWelvavexDevice. Not Inited. return\n");
            return false;
        }
        boolean isWelvavex = address.equals(sNomadAddrRS3) || address.equals(sNomadAddrRS4)
                || address.equals(sNomadAddrNF2) || address.equals(sNomadAddrOEM200)
                || address.equals(sNomadAddrNF4);
        Logger logger = SdmHandler.gLogger;
        if (logger != null) {
            logger.putt("isWelvavexDevice[%s].ret:%B\n", address, isWelvavex);
        }
        return isWelvavex;
    }

    /**
     * Refreshes the device list, then opens the first entry whose address matches. The baud comes
     * from the device name, not from probing. Returns false only for an address that
     * isWelvavexDevice rejects.
     */
    public boolean openWelvavexUsbEM(Handler handler, String deviceName, String address, String usbDeviceName) {
        SdmHandler.gLogger.putt("openWelvavexUsbEM\n");
        if (!isWelvavexDevice(address)) {
            return false;
        }
        // Refreshing first picks up devices attached since the last listing and also adds or
        // updates them in DeviceListSingleton.
        updateUartDeviceList();
        int count = mUartDeviceInfo != null ? mUartDeviceInfo.length : 0;
        SdmHandler.gLogger.putt("openWelvavexUsbEM[cnt:%d]:%s [%s] %s\n", count, deviceName, address, usbDeviceName);
        // Stored before the open so that setState and the reader thread post to this caller's
        // handler.
        handler_parse = handler;
        boolean opened = false;
        if (mUartDeviceInfo != null) {
            for (UartDeviceInfo di : mUartDeviceInfo) {
                // Only the first entry with a matching address is tried; the break stops the
                // search whether the open succeeded or not.
                if (SioUSBUtils.getUSBDeviceAddress(di.getUsbDevice()).equals(address)) {
                    if (openUARTdevice(di, getBaudEM(usbDeviceName)) == 0) {
                        opened = true;
                    } else {
                        // Any nonzero code from openUARTdevice (1, 2 or 3) is reported as state 1
                        // for that address.
                        setState(1, SioUSBUtils.getUSBDeviceAddress(di.getUsbDevice()));
                    }
                    break;
                }
            }
        }
        SdmHandler.gLogger.putt("openWelvavexUsbEM.ret:%B\n", opened);
        // A failed open is reported through the state message, not the return value
        return true;
    }

    /**
     * Receives the library's connect and disconnect events for the manager acquired in init.
     */
    private class ApiCallback implements UartApiStatusCallback{

        @Override
        @SuppressLint("NewApi")
        public void onUartApiConnected(UartManager uartManager) {

            // Stored first because registerAvailabilityCallback and updateUartDeviceList both go
            // through mUartManager; updateUartDeviceList returns early while it is null.
            mUartManager = uartManager;
            Log.d(TAG, "onUartApiConnected()");

            appendLine("Connected to UART API");
            try {
                mUartManager.registerAvailabilityCallback(mAvailabilityCallback, mAvailablHandler);
            } catch (UartException e) {
                e.printStackTrace();
                appendLine("registerAvailabilityCallback: " + e.getMessage());
            }
            updateUartDeviceList();

            // The Handler binds to the Looper of the thread delivering this callback. After 500 ms
            // only mUartDeviceInfo[0] is handed to SdmHandler for reconnection, even if more
            // devices are listed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mUartDeviceInfo != null && mUartDeviceInfo.length > 0) {
                        bFirstConnect = true;
                        UsbDevice device = mUartDeviceInfo[0].getUsbDevice();
                        SdmHandler.gLogger.putt("Timeout 500ms. Try to auto-connect\n");
                        sdmHandler.tryReconnectUsbDevice(device);

                    }
                }
            }, 500);
        }

        @Override
        public void onUartApiDisconnected() {

            // Clearing both fields stops later list refreshes and opens until the API connects
            // again.
            mUartDeviceInfo = null;
            mUartManager = null;
            WelvavexEM.this.appendLine("Disconnected from UART API");
        }
    }

    private void appendLine(String message) {
        appendString(message + "\n");
    }

    private void appendString(String message) {
        SdmHandler.gLogger.putt("WelvavexEM:%s",message);
    }

    /**
     * The message is composed and logged only when an exception is supplied; with null e nothing
     * is written.
     */
    private void fatalError(String message, Exception e) {
        if (e != null) {
            message += "\nException: " + e.getMessage();
            appendLine("fatalError: " + message);
        }
    }

    /** Baud rates tried in order. */
    private static final int mSupportedBauds[] = { 9600, 57600, 115200, 230400, 38400, 28800, 19200, 14400, 2400, 1200 };

    /**
     * Searches for a working baud by trying each entry of mSupportedBauds in order. For each rate
     * it sets the baud, purges until the line is quiet, raises DTR and waits for a '>' byte. It
     * returns the first rate that produced '>'. It returns 0 if no rate does, if setBaudRate
     * fails, if a read fails, or if an exception or interrupt occurs.
     */
    private int findbaud()
    {
        final int timeoutMs = 500;
        final char promptChar = '>';

        byte buffer[] = new byte[128];
        boolean baudFound = false;
        int baudRate = 0;

        for (int baud : mSupportedBauds)
        {
            // Thread.interrupted clears the flag while checking it, so an interrupt ends the
            // search once and then returns baudRate, which is still 0.
            if (Thread.interrupted()) break;

            try
            {
                Log.d(TAG, "Setting baud rate: " + baud);
                appendLine("Trying baud rate: " + baud);
                if (!mUartDevice.setBaudRate(baud))
                {
                    Log.e(TAG, "Failed to set baud rate: " + baud);
                    return 0;
                }

                long startTime = System.currentTimeMillis();
                Log.d(TAG, "Waiting for purge");
                SdmHandler.gLogger.putt("Waiting for purge.\n");
                // Purge until no data has arrived for the timeout period
                while (true)
                {
                    // The timer restarts whenever bytes are present, so this loop ends only after
                    // 500 ms with nothing available; a device that sends continuously keeps it
                    // purging.
                    if (mUartDevice.bytesAvailable() == 0)
                    {
                        if (System.currentTimeMillis() - startTime > 500)
                        {
                            Log.d(TAG, "UART purge complete");
                            break;
                        }
                        Thread.sleep(5);
                    }
                    else
                    {
                        mUartDevice.purge(UartDevice.PurgeType.TX_AND_RX_BUFS);
                        startTime = System.currentTimeMillis();
                    }
                }

                // Raising DTR is what the prompt wait below listens after; DTR is lowered again
                // whatever the outcome.
                mUartDevice.setDtr();

                startTime = System.currentTimeMillis();

                while (!baudFound)
                {
                    // startTime is not reset when bytes arrive, so once the input is idle, any
                    // wait beyond 500 ms since DTR was raised moves on to the next rate. Example:
                    // if 9600 yields no '>' within 500 ms, 57600 is tried next.
                    int bytesAvailable = mUartDevice.bytesAvailable();
                    if (bytesAvailable != 0)
                    {
                        // Reads one byte at a time so every received character is compared with
                        // the prompt.
                        int bytesRead = mUartDevice.read(buffer, 0, 1);
                        if (bytesRead < 0)
                        {
                            Log.d(TAG, "read returned error: " + bytesAvailable);
                            return 0;
                        }
                        else if (bytesRead > 0)
                        {
                            char ch = (char) buffer[0];
                            if (ch == promptChar)
                            {
                                Log.d(TAG, "Found '" + promptChar + "'");
                                baudFound = true;
                                baudRate = baud;
                            }
                        }
                    }
                    else
                    {
                        if (System.currentTimeMillis() - startTime > timeoutMs) break;
                        Thread.sleep(5);
                    }
                }

                mUartDevice.clearDtr();
                if (baudFound)
                {
                    appendLine("Communication successful at baud: " + baud);
                }
            }
            catch (InterruptedException | UartException e)
            {
                fatalError("Failed to establish baud rate", e);
                return 0;
            }
            finally
            {
                try
                {
                    // The finally block also runs on the early returns inside try, so DTR is
                    // dropped on every exit path for this rate.
                    mUartDevice.clearDtr();
                }
                catch (UartException ignored) { }
            }

            if (baudFound) break;
        }

        // Logged even when no rate matched; the caller sees that case only as a return of 0.
        appendLine("Device ready");
        return baudRate;
    }

    /**
     * Maps a device name to a fixed baud without probing. "idChamp EM-RS4" gives 115200, "idChamp
     * EM-NF2" gives 19200, and entries 0, 3 and 4 give 9600. Any unknown name also falls through
     * to 9600.
     */
    private int getBaudEM(String usbDeviceName) {
        // For EM usb-devices
        int baud = 9600;
        if (usbDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[0]) || usbDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[3]) || usbDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[4])) {
            baud = 9600;
        }
        else if (usbDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[1]) ) {
            baud = 115200;
        }
        else if (usbDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[2]) ) {
            baud = 19200;
        }

        SdmHandler.gLogger.putt("getBaudEM[%s]: %d\n", usbDeviceName,baud);
        return baud;
    }

    /**
     * Runs on mReadThread and forwards each chunk of up to 128 bytes to the client. It stops when
     * read reports end of stream, when the thread is interrupted, or on a UartException, in which
     * case it reports state 1 for the address.
     */
    @SuppressLint("NewApi")
    private void readLoop()
    {
        byte buffer[] = new byte[128];

        Log.d(TAG, "readLoop() started");
        SdmHandler.gLogger.putt("readLoop() started\n");
        String address ="";

        try {
            // The address is computed once. If getInfo fails it stays "", and messages are posted
            // with that empty address.
            address = SioUSBUtils.getUSBDeviceAddress(mUartDevice.getInfo().getUsbDevice());
        } catch (UartException e) {
            e.printStackTrace();
        }
        while (!Thread.interrupted())
        {
            try
            {
                int bytesRead = mUartDevice.read(buffer, 0, buffer.length);
                if (bytesRead < 0)
                {
                    Log.d(TAG, "Encountered end of stream when reading.");
                    SdmHandler.gLogger.putt("Encountered end of stream when reading.\n");
                    break;
                }
                else if (bytesRead > 0)
                {

                    Log.d(TAG, "Welvavex Raw data length: " + bytesRead);

                    SdmHandler.gLogger.putt("WelvavexEM.Raw data [%s]: %d bytes\n", address, bytesRead);
                    // The buffer is reused on every pass; sendRawDataToClient copies it before
                    // posting, and bytesRead tells the receiver how many bytes are valid.
                    sendRawDataToClient(buffer, address, bytesRead);
                }
            }
            catch (UartException e)
            {
                // Thread.interrupted clears the flag when checking it, so the else branch sets the
                // flag again for any code that checks it afterwards.
                if (!Thread.interrupted())
                    fatalError("Error while reading from UART", e);
                else
                    Thread.currentThread().interrupt();

                setState(1, address);
                break;
            }
        }
    }

    /**
     * Set the current connection state and report it to the handler
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state, String address) {
        if (handler_parse != null) {
            Log.d(TAG, "setState() " + mState + " -> " + state);
            SdmHandler.gLogger.putt("WelvavexEM.setState %d -> %d\n", mState, state);
            mState = state;

            Message msg = handler_parse.obtainMessage(ConstantsUSB.MSG_CONNECTION_STATUS, state, 0);
            Bundle bundle = new Bundle();
            if (address != null) {
                bundle.putString("address", address);
            }
            msg.setData(bundle);

            msg.sendToTarget();
        }
    }

    /**
     * Both are created in init before acquireInstance; onUartApiConnected passes them to
     * registerAvailabilityCallback.
     */
    AvailablCallback mAvailabilityCallback;
    Handler mAvailablHandler;

    /**
     * Availability events arrive on mAvailablHandler's thread. Only a newly available device
     * triggers action, a reconnect request to SdmHandler; removal and unavailability are only
     * logged.
     */
    private class AvailablCallback implements UartManager.AvailabilityCallback
    {

        @Override
        public void onUartDeviceAvailable(UartDeviceInfo di) {
            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceAvailable[bFirstConnect=%B]: %s\n", bFirstConnect, di.getUsbDevice().getDeviceName());

            UsbDevice udev = di.getUsbDevice();
            SdmHandler.gLogger.putt("AvailablCallback.onUartDeviceAvailable.tryReconnectUsbDevice\n");
            if (udev != null) {
                sdmHandler.tryReconnectUsbDevice(udev);

            }
        }

        @Override
        public void onUartDeviceRemoved(UartDeviceInfo di) {
            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceRemoved:  %s\n", di.getUsbDevice().getDeviceName());

        }

        @Override
        public void onUartDeviceUnavailable(UartDeviceInfo di) {
            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceUnavailable: %s\n", di.getUsbDevice().getDeviceName());

        }
    }

    /**
     * Opens the device at 8 data bits, no parity, 1 stop bit and no flow control, then starts the
     * reader. Return codes are 0 for success, and also when isDeviceAvailable is false so nothing
     * is opened; 1 when openDevice returns null; 2 when setBaudRate fails; 3 on a UartException.
     */
    int openUARTdevice(UartDeviceInfo di, int baud) {
        try
        {
            appendLine(String.format("Opening UART device: %s", di.getUsbDevice().getDeviceName()));
            boolean isDeviceAvailable = mUartManager.isDeviceAvailable(di);
            appendLine(String.format("isDeviceAvailable: %B", isDeviceAvailable));

            if (isDeviceAvailable)
            {
                mUartDevice = mUartManager.openDevice(di, baud,
                        UartDevice.DataBits.BITS_8, UartDevice.Parity.NONE, UartDevice.StopBits.BITS_1,
                        UartDevice.FlowControl.NONE, 0, 0);

                if (mUartDevice == null)
                {
                    appendLine("failed to create UartDevice");
                    return 1;
                }

                // The baud is set again after the open, and a false result stops the open before
                // any state is reported or any reader thread starts.
                if (!mUartDevice.setBaudRate(baud))
                {
                    Log.e(TAG, "Failed to set baud rate: " + baud);
                    appendLine("Failed  to set baud rate");
                    return 2;
                }
                // The open state is posted before the event listener and the reader thread are
                // installed.
                setState(3, SioUSBUtils.getUSBDeviceAddress(di.getUsbDevice()));
                // Line and modem status notifications are delivered on the main thread and only
                // logged.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());

                mUartDevice.setEventListener(new UartEventListener()
                {
                    @Override
                    public void onLineStatusChanged(int lineStatus)
                    {
                        appendLine("\nNotification: line status: " + String.format("0x%04x", lineStatus));
                    }

                    @Override
                    public void onModemStatusChanged(int modemStatus)
                    {
                        appendLine("\nNotification: modem status: " + String.format("0x%04x", modemStatus));
                    }

                    @Override
                    public void onBytesAvailable(int numBytes) { }
                }, 7, mainThreadHandler);

                appendLine("Successfully opened UART device");

                // Started last, after mUartDevice is assigned, because readLoop reads that field
                // immediately; any previous mReadThread reference is overwritten.
                mReadThread = new Thread(new Runnable()
                {
                    @Override
                    public void run() { readLoop(); }
                });
                mReadThread.start();

            }
        }
        catch (UartException e)
        {
            Log.e(TAG, "Failed to open UART device", e);
            appendLine("Failed to open UART device: " + e.getMessage());
            return 3;
        }
        return 0;
    }

    /**
     * Synchronized with setState on this object. Data is dropped when the address is known and its
     * device state is 0 or 2; an address not in the list is still forwarded. The message carries
     * len in arg1 and -1 in arg2.
     */
    public synchronized void sendRawDataToClient(byte[] data, String address, int len) {

        Log.d(TAG, "WelvavexEM.sendRawDataToClient");

        SioDevice device = devListSingl.getDevice(address);
        if (device != null) {
            int state = device.getDeviceState();
            if ( state == 0 ||
                    state == 2

            ) {
                SdmHandler.gLogger.putt("WelvavexEM.sendRawDataToClient[%s] state=%s. Data ignored !!!\n", address, SioDevice.getDeviceTypeString(state));
                return;
            }
        }
        // The copy keeps the posted bytes from changing when readLoop reads the next chunk into
        // the same buffer. It copies the whole array, not only len bytes.
        byte[] tmpData = data.clone();
        Message msg = Message.obtain(handler_parse, ConstantsUSB.MSG_RECEIVE_DATA, len, -1);
        // Create a bundle with the data
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", tmpData);
        msg.setData(bundle);

        msg.sendToTarget();
    }

    /**
     * Does nothing without a connected manager. If the list call fails, the previous
     * mUartDeviceInfo is kept. Every listed entry is added to the device list, including
     * unavailable ones.
     */
    void updateUartDeviceList() {


        appendLine("updateUartDeviceListd\n");

        if (mUartManager == null) return;

        try
        {
            mUartDeviceInfo = mUartManager.getDeviceInfoList();
        }
        catch (UartException e)
        {
            Log.e(TAG, "Failed to get device infos");
            fatalError("Failed to get device infos", e);
            return;
        }
        if (mUartDeviceInfo != null) {
            SdmHandler.gLogger.putt("updateUartDeviceList.mUartDeviceInfo.length: %d\n", mUartDeviceInfo.length);
        }
        if (mUartDeviceInfo != null && mUartDeviceInfo.length > 0) {
            for (int i=0; i < mUartDeviceInfo.length; i++) {
                boolean isAvailable = false;
                try {
                    // A failed availability check only affects the logged flag, which stays false;
                    // the device is still added.
                    isAvailable = mUartManager.isDeviceAvailable(mUartDeviceInfo[i]);
                } catch (UartException e) {
                    e.printStackTrace();
                }

                UsbDevice usbDev = mUartDeviceInfo[i].getUsbDevice();
                appendLine(String.format("DevInfoList[%d] [isDeviceAvailable:%B]: Pid:%s Vid:%s Sn:%s Name:%s", i, isAvailable,usbDev.getProductId(),
                        usbDev.getVendorId(),usbDev.getSerialNumber(),usbDev.getDeviceName()));


                addToDeviceManagerList(usbDev);
            }
        }


    }


    /**
     * Registers or refreshes a USB device in DeviceListSingleton under its address. The display
     * name comes from the sNomadAddr* table, or else from the USB device name. The USB device name
     * is also kept in the device's BleName field.
     */
    void addToDeviceManagerList(UsbDevice aDevice) {
        if (aDevice == null) {
            return;
        }

        /*
         * Set address and name
         */
        String address = SioUSBUtils.getUSBDeviceAddress(aDevice);
        String uswSerialNumber = aDevice.getDeviceName();

        SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList [%s]%s \n", address, uswSerialNumber);


        String  name, UsbName = "";

        UsbName = uswSerialNumber;


        if (address.equals(sNomadAddrRS3))
        {
            name = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS3];
        } else if (address.equals(sNomadAddrRS4))
        {
            name = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS4];
        } else if (address.equals(sNomadAddrNF2))
        {
            name = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF2];
        }
        else if (address.equals(sNomadAddrOEM200))
        {
                name = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_OEM200];
        }
        else if (address.equals(sNomadAddrNF4))
        {
            name = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF4];
        }
        else {
                name = UsbName;
        }

        /*
         * Check if the device already exists
         */
        SioDevice dev;

            dev = devListSingl.getDevice(address);
        if (dev == null) {
            // Add to list
            String serialNumber = "";
            // getSerialNumber exists from API 21; from API 29 it requires USB permission, so it is
            // only read when permission is held, and the serial stays "" otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean hasPermission = true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    hasPermission = usbManager != null && usbManager.hasPermission(aDevice);
                }
                if(hasPermission) {
                    serialNumber = aDevice.getSerialNumber();
                }
            }

            dev = new SioDevice(name, address, serialNumber, 4, -1, true, -1);
            dev.setActive(true);
            devListSingl.addDevice(dev);

            SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList: added\n");

        } else {
            // Update active state and name
            if (!dev.getActive()) {
                dev.setActive(true);
            }
            dev.setDeviceName(name);

            SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList: updated\n");

        }

        /*
         * Check for an updated USB device name
         */
        final String cachedName = dev.getBleName();
        // A changed USB device path, for example after the device is plugged in again, replaces
        // the stored BleName.
        if (cachedName.equals(UsbName) == false) {
            SdmHandler.gLogger.putt("WelvavexEM.Update device UsbName[%s]:\nold:%s\nnew:%s \n", address, cachedName, UsbName);
            dev.setBleName(UsbName);
        }

        // The list entry is updated and SdmHandler is told the USB address before the update
        // callback is sent, so listeners see the new values.
        devListSingl.updateDeviceMainValue(dev);
        sdmHandler.updateUsbAdress(aDevice);

        CallbacksSender.getInstance().sendUpdateDeviceList(address);
    }

    /**
     * address is only logged; the bytes always go to the single open mUartDevice. Nothing happens
     * when no device is open or buf is null, and a UartException is only logged.
     */
    public void writeWelvavex(String address, byte [] buf) {

        if (mUartDevice != null) {
            try {
                if (buf != null) {
                    int nWrited = mUartDevice.write(buf, buf.length, false);
                    SdmHandler.gLogger.putt("WelvavexEM.writeWelvavex[%s] [written: %d]: %d bytes\n", address, nWrited, buf.length);
                    // The buffer is logged both as text and as hex after the write.
                    SdmHandler.gLogger.put(new String(buf)+"\n");
                    SdmHandler.gLogger.putHex(buf);
                }
            } catch (UartException e) {
                e.printStackTrace();
                SdmHandler.gLogger.putt("WelvavexEM.writeWelvavex exception: %s\n", e.getMessage());
            }
        }
    }
}
