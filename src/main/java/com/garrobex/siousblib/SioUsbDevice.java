/*
 * Opens a USB serial device and moves bytes between it and SioUSB on a background thread.
 * openDevice picks a baud rate from the attached device name, then tries the FTDI library through
 * ftdid2xx; if that is unavailable or fails, it falls back to a raw UsbDeviceConnection. Either
 * way it starts a UsbThread whose run method reads in a loop and forwards each chunk to
 * SioUSB.sendRawDataToClient, tagged with m_strDeviceAddress, while write hands outgoing bytes to
 * the same thread object. closeDevice calls cancel2, which closes whichever link is open and so
 * ends the reader loop.
 */
package com.garrobex.siousblib;

import a.a.a.b_2;
import a.a.a.d;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

public class SioUsbDevice {
  /**
   * Gates the debug logging; write logs its data even when this is false.
   */
  private final static boolean D = true;
  private final static String TAG = "SioUsbDevice";
  Context context = null;
  UsbDevice usbDevice;
  UsbManager m_usbManager;
  Handler handler;
  String attachedUSBDeviceName;
  String m_strDeviceName;
  UsbThread m_thread;
  String m_strDeviceAddress;
  /**
   * Stays null when the constructor's b_2.b call throws, in which case openDevice goes straight to
   * the Android API path.
   */
  b_2 ftdid2xx;
  int attemptToReconnect = 1;

  @SuppressLint("NewApi")
  public SioUsbDevice(Context context) {
    if (D) {
      Log.d(TAG, "create SioUsbDevice()");
    }
    // Keeping the application context means this object holds no reference to a shorter-lived
    // caller context; the reader thread later uses it to reach SioUSB.getInstance.
    this.context = context.getApplicationContext();

    m_usbManager = (UsbManager) context
        .getSystemService(Context.USB_SERVICE);
    try {
      ftdid2xx = b_2.b(context);
    } catch (b_2.c_2 e) {
      if (D) {
        Log.d(TAG, "create SioUsbDevice() D2xxManager.D2xxException");
        SioUSB.gLogger.putt("SioUsbDevice.unable to get FTDI instance: %s\n", e.toString());
      }
    }
  }

  public void closeDevice() {
    if (D) {
      Log.d(TAG, "closeDevice");
      SioUSB.gLogger.putt("SioUsbDevice.closeDevice\n");
    }
    if (m_thread != null) {
      m_thread.cancel2();
      m_thread = null;
    }
  }

  public String getDeviceName() {
    return m_strDeviceName;
  }

  @TargetApi(12)
  public boolean openDevice(Handler handler, UsbDevice usbDevice, String attachedUSBDeviceName) {
    this.handler = handler;
    this.usbDevice = usbDevice;
    this.attachedUSBDeviceName = attachedUSBDeviceName;
    if (D) {
      Log.d(TAG, "copenDevice()" + usbDevice.getDeviceName());
      SioUSB.gLogger.putt("SioUsbDevice.openDevice %s [%s]\n", usbDevice.getDeviceName(), attachedUSBDeviceName);
    }

    int vid = usbDevice.getVendorId();
    int pid = usbDevice.getProductId();
    // The null check keeps a failed library setup from throwing here; the boolean result is only
    // logged and does not choose the path.
    boolean rslt = ftdid2xx != null && ftdid2xx.a(vid, pid);
    SioUSB.gLogger.putt("*** SioUsbDevice. ftdid2xx.setVIDPID(0x%04X, 0x%04X). Rresult:%B ***\n", vid, pid, rslt);
    // Stays in effect when attachedUSBDeviceName is null or matches none of the tests below.
    int baudRate = 115200;
    String[] ASSIGNED_USB_DEVICE_NAMES = {"idChamp EM-RS3","idChamp EM-RS4","idChamp EM-NF2","idChamp EM-NF3","idChamp EM-NF4","idChamp NF4"};
    // The baud rate goes to the FTDI driver or, on the Android API path, to the CDC line coding.
    if (attachedUSBDeviceName != null) {

      // The branches are tested in order and the first match sets the rate, so a name containing
      // "NF2" gets 19200 only if it also has none of the substrings "OEM200", "NF3", "RS3" or
      // "NF4" and matches none of the names tested for 38400 or 9600.
      if (attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[5])
          || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[6])
          || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[7])) {
        baudRate = 38400;
        if (D) {
          Log.d(TAG, "baudRate 38400" + usbDevice.getDeviceName());
          SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 38400\n");
        }

      } else if (      attachedUSBDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES[0])
          || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[2])
          || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[9])
          || attachedUSBDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES[3])
          || attachedUSBDeviceName.indexOf("OEM200") >= 0
          || attachedUSBDeviceName.indexOf("NF3") >= 0
          || attachedUSBDeviceName.indexOf("RS3") >= 0
          || attachedUSBDeviceName.indexOf("NF4") >= 0) {
        baudRate = 9600;
        if (D){
          Log.d(TAG, "baudRate 9600" + usbDevice.getDeviceName());
          SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 9600\n");
        }
      }
      else if (
              attachedUSBDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES[2])
                      || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[1])
                      || attachedUSBDeviceName.indexOf("NF2") >= 0)
      {
        baudRate = 19200;
        if (D) {
          Log.d(TAG, "baudRate 19200" + usbDevice.getDeviceName());
          SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 19200\n");
        }
      }
      else if (
              attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[12])
                      || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[3])
                      || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[13])
                      || attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[14]))
      {
        baudRate = 57600;
        if (D) {
          Log.d(TAG, "baudRate 57600" + usbDevice.getDeviceName());
          SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 57600\n");
        }
      }
      else {
        // Unrecognised names keep 115200; this branch only logs that.
        if (D) {
          if (D) {
            String s = String.format("default baudRate: %d DeviceName: %s", baudRate, usbDevice.getDeviceName());
            Log.d(TAG, s);
            SioUSB.gLogger.putt("SioUsbDevice.openDevice: %s\n", s);
          }
        }
      }
    }
    else {
      if (D){
        Log.d(TAG, "baudRate 115200" + usbDevice.getDeviceName());
        SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 115200\n");
      }
    }
    // Name and address are set before any link is opened, so the reader thread can tag its data
    // with m_strDeviceAddress from its first read.
    m_strDeviceName = SioUSBUtils.getUSBDeviceName(usbDevice);
    m_strDeviceAddress = SioUSBUtils.getUSBDeviceAddress(usbDevice);
    if (ftdid2xx != null) {
      ftdid2xx.a(context);
      // The FTDI route is taken only when this returns true; a false result, or a null ftDev
      // below, falls through to the Android API path rather than failing.
      if (ftdid2xx.b(usbDevice)) {
        if (D){
          Log.d(TAG, "FTDI device is detected. use FTDI lib");
          SioUSB.gLogger.putt("SioUsbDevice.FTDI device is detected. use FTDI lib\n");
        }

        d ftDev = ftdid2xx.a(context, usbDevice);
        if (ftDev != null) {
          ftDev.k();
          if (D){
            Log.d(TAG, "FTDI device opened:" + ftDev.j());
            SioUSB.gLogger.putt("SioUsbDevice.FTDI device opened: %B\n", ftDev.j());
          }
          // The baud rate is handed to the thread, which applies it through setConfig once run
          // starts.
          m_thread = new UsbThread(ftDev, baudRate);
          m_thread.start();
          return true;
        } else {
          if (D){
            Log.d(TAG, "unable to open FTDI device");
            SioUSB.gLogger.putt("SioUsbDevice.unable to open FTDI device\n");
          }
        }
      }
    }
    if (D){
      Log.d(TAG, "Try to use Android API");
      SioUSB.gLogger.putt("SioUsbDevice.Try to use Android API\n");
    }
    // UsbManager.openDevice returns null when the device cannot be opened, for example without USB
    // permission; then both routes have failed and the method returns false.
    UsbDeviceConnection connection = m_usbManager.openDevice(usbDevice);
    if (connection != null) {
      if (D){
        Log.d(TAG, "create SioUsbDevice()");
      }
      m_thread = new UsbThread(connection,  usbDevice);
      // Must be set before start, because runAndroidApi2 reads baudRate on the new thread to build
      // the line coding.
      m_thread.baudRate = baudRate;
      m_thread.start();
      return true;
    }

    return false;
  }

  /**
   * Requires a successful openDevice and no closeDevice since, because m_thread is used without a
   * null check; the bytes are sent on the caller's thread, not on the reader thread.
   */
  public void write(byte[] b) {
    Log.d(TAG, "SioUsbDevice.write");
    SioUSB.gLogger.putt("SioUsbDevice.write: ");
    SioUSB.gLogger.putHex(b);
    m_thread.write2(b);
  }

    /**
     * Owns one open link, either a UsbDeviceConnection with its chosen bulk endpoints or an FTDI
     * device object, and runs the read loop for it; whether ftDev is null decides which path run,
     * write2 and cancel2 take.
     */
    @TargetApi(12)
    private class UsbThread extends Thread {


        UsbInterface usbInterface;
        UsbEndpoint inEndpoint, outEndpoint;
        UsbDeviceConnection connection;
        int baudRate = 115200;

      /**
       * Android API constructor: picks the interface and its endpoints and claims the interface;
       * the line coding is sent later by runAndroidApi2.
       */
      public UsbThread(UsbDeviceConnection connection, UsbDevice device) {
        if (D) {
          Log.d(TAG, "UsbThread");
          SioUSB.gLogger.putt("SioUsbDevice.UsbThread\n");
        }
        this.connection = connection;

        // The first interface whose first endpoint is a bulk endpoint is used, else interface 0.
        // If it has several endpoints of one direction, the last one found wins.
        usbInterface = device.getInterface(0);
        for (int jj = 0; jj < device.getInterfaceCount(); jj++) {
          UsbInterface tmpInterface = device.getInterface(jj);
          if (tmpInterface.getEndpointCount() > 0
              && tmpInterface.getEndpoint(0).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            usbInterface = tmpInterface;
            break;
          }
        }

        int numberEndpoint = usbInterface.getEndpointCount();

        if (D) {
          Log.d(TAG, "number of end points found:" + numberEndpoint);
          SioUSB.gLogger.putt("SioUsbDevice.number of end points found: %d\n", numberEndpoint);
        }

        for (int ii = 0; ii < numberEndpoint; ii++) {
          UsbEndpoint tmpEndpoint = usbInterface.getEndpoint(ii);
          if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            if (D) {
              Log.d(TAG, "IN endpoint found");
              SioUSB.gLogger.putt("SioUsbDevice.IN endpoint found\n");
            }
            inEndpoint = tmpEndpoint;
          }
          if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (D) {
              Log.d(TAG, "OUT endpoint found");
              SioUSB.gLogger.putt("SioUsbDevice.OUT endpoint found\n");
            }
            outEndpoint = tmpEndpoint;
          }
        }
        // Passing true as the force flag lets Android disconnect a kernel driver that holds
        // the chosen interface.
        connection.claimInterface(usbInterface, true);
      }

      /**
       * FTDI constructor; connection and usbInterface stay null here, so isConnected and cancel2
       * act only through ftDev on this path.
       */
      public UsbThread(d dev, int baud) {
        if (D){
          Log.d(TAG, "create SioUsbDevice()");
          SioUSB.gLogger.putt("SioUsbDevice.UsbThread - FTDI version\n");
        }
        dev.a((byte) 1);
        dev.a((byte) 2);

        this.ftDev = dev;
        dev.j();
        this.baudRate = baud;

      }

      /**
       * On the bulk path a non-null connection counts as connected; on the FTDI path the result of
       * ftDev.j() decides.
       */
      public boolean isConnected() {
        return connection != null || (ftDev != null && ftDev.j());
      }

      /**
       * Configures the port at the given baud with 8 data bits, no parity and no flow control,
       * then polls ftDev until cancel2 sets it to null.
       */
      void runFtdiApi(int baud) {
          if (D) {
              Log.d(TAG, "UsbThread.runFtdiApi()");
              SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runFtdiApi\n");
          }
          int iavailable = 0;
          byte[] readData = new byte[2048];

          setConfig(baud, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
          setModemControl(true);

          d dev;
          // The field is copied into dev so the lock is taken on the object current at that pass;
          // cancel2 locks the same object while closing it, so closing never overlaps a read pass.
          while ((dev = ftDev) != null) {
              synchronized (dev) {
                  try {
                    // ftDev is read again inside the block, and cancel2 nulls the field after
                    // leaving its lock, so a call here can hit null; the catch below turns that
                    // into the loop exit.
                    iavailable = ftDev.f();
                    if (iavailable> 0) {
                        if (D) {
                            Log.d(TAG, "available data in queue, length" + iavailable);
                            SioUSB.gLogger.putt("available data in queue (%d)\n", iavailable);
                        }
                        // Reads are capped at the 2048-byte buffer: with 3000 bytes queued, 2048
                        // are read now and the other 952 on a later pass.
                        if(iavailable > readData.length) {
                            iavailable = readData.length;
                        }
                        // The count forwarded is this call's return value, not the queued amount.
                        iavailable = ftDev.a(readData, iavailable);
                        if(iavailable > 0){
                            if (D) {
                                Log.d(TAG, "Raw data length: " + iavailable);
                                SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", iavailable);
                            }
                            SioUSB
                                    .getInstance(context).sendRawDataToClient(readData, m_strDeviceAddress, iavailable);
                        }
                    } // if
                } catch (NullPointerException e) {
                    break;
                }
              } // synch
          } // while
      }
        /**
         * Sends the line coding once, then reads the IN endpoint until cancel2 clears
         * usbInterface.
         */
        void runAndroidApi2() {
            if (D) {
                Log.d(TAG, "runAndroidApi()");
                SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runAndroidApi\n");
            }

            byte[] readData = new byte[2048];
            setLineCoding(baudRate);

            // cancel2 clears usbInterface when it closes the connection, which ends the loop.
            while (usbInterface != null) {
                // A timeout of 0 makes bulkTransfer wait with no time limit; the whole 2048-byte
                // buffer is offered and only a positive returned count is forwarded.
                int byteCount = connection.bulkTransfer(inEndpoint, readData, readData.length, 0);
                if (byteCount > 0) {
                    if (D) {
                        Log.d(TAG, "\"Raw data length: " + byteCount);
                        SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", byteCount);
                    }
                    SioUSB
                            .getInstance(context)
                            .sendRawDataToClient(readData, m_strDeviceAddress,
                                    byteCount);
                }
                try {
                    // Each pass waits 50 ms after a read, so at most about 20 reads a second reach
                    // the client.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // ftDev is set only by the FTDI constructor, so this null check picks the loop that
            // matches how the device was opened.
            if (ftDev == null) {
                runAndroidApi2();
            } else {
                this.runFtdiApi(baudRate);
            }
        }

        /**
         * CDC ACM SET_LINE_CODING on interface 0: baud rate, 1 stop bit, no parity, 8 data bits.
         */
        void setLineCoding(int baud) {
            // The rate is stored low byte first: 9600 is 0x2580, giving the bytes 0x80, 0x25,
            // 0x00, 0x00.
            byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
            // The result is only logged; a failed transfer does not stop the read loop that
            // follows.
            int res = connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000);
            SioUSB.gLogger.putt("SioUsbDevice.setLineCoding %d: %d\n", baud, res);
        }

        public void write2(byte[] b) {
            if (D) {
                Log.d(TAG, "write()" + Arrays.toString(b));
                SioUSB.gLogger.putt("SioUsbDevice.Send raw data (%d)\n", b.length);
            }

            // the FTDI path is used whenever an FTDI device was opened, the bulk path otherwise
            if(ftDev != null) {
                int res = 0;
                if (D) {
                    Log.d(TAG, "try to send data to FTDI device" + b.length);
                    SioUSB.gLogger.putt("SioUsbDevice.try to send data to FTDI device (%d)\n", b.length);
                }

                try {
                    // Bytes are written only when ftDev.j() is true; otherwise the call logs and
                    // res stays 0.
                    if (ftDev.j())
                    {
                        res = ftDev.a(b, b.length, false);
                    } else {
                        SioUSB.gLogger.putt("SioUsbDevice.write ftDev closed!\n");
                    }

                } catch (Exception e){
                    // Failures are logged and swallowed, so callers of write get no sign that
                    // sending failed.
                    SioUSB.gLogger.putt("SioUsbDevice.write exception: %s\n", e.getMessage());
                    if (D){
                            Log.d(TAG, "written bytes Exception! " + e.getMessage());
                    }

                }
                if (D) {
                    SioUSB.gLogger.putt("SioUsbDevice.written bytes %d\n", res);
                    Log.d(TAG, "written bytes " + res);
                }
            }
            else {
                // The bulk path sends one byte per transfer with a 200 ms pause after each, so a
                // 10-byte message takes at least 2 seconds and blocks the caller throughout.
                for (int ii = 0; ii < b.length; ii++){
                    byte[] buf = new byte[1];
                    buf[0] = b[ii];
                    if (D) {
                        Log.d(TAG, "try to send data " + buf.length);
                        SioUSB.gLogger.putt("SioUsbDevice.try to send data (%d)\n", buf.length);
                    }
                    // A timeout of 0 waits without limit; a count of 0 or less is neither retried
                    // nor reported.
                    int count = connection.bulkTransfer(outEndpoint, buf, buf.length, 0);
                    if (count > 0) {
                        if (D) {
                            Log.d(TAG, "create SioUsbDevice()");
                            SioUSB.gLogger.putt("SioUsbDevice.Sent data (%d)\n", count);
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Closes whichever link is open; it runs on the thread calling closeDevice while the
         * reader may still be inside its loop.
         */
        public void cancel2() {
            if (D) {
                Log.d(TAG, "cancel()");
                SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel\n");
            }

            if (ftDev != null) {
                // Closing under the FTDI object's lock waits for any read pass in runFtdiApi to
                // finish; exceptions are logged and ftDev is still cleared, which stops that loop.
                synchronized (ftDev) {
                    if(true == ftDev.j()) {
                        try {
                            ftDev.a();
                        } catch (Exception e) {
                            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel %s\n", e.getMessage());
                        }
                    }
                }
                ftDev = null;
            }

            // usbInterface is non-null only on the bulk path, and clearing it is what ends the
            // loop in runAndroidApi2.
            if(usbInterface != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                usbInterface = null;
            }
        }

      /**
       * Maps generic settings to the values passed to ftDev, returning early if ftDev.j() is
       * false. With runFtdiApi's call (baud, 8, 1, 0, 0), data bits stay 8, the stop-bits value
       * becomes 0 because only 2 is kept, parity stays 0 and flow control becomes 0.
       */
      public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {

        int ft_databits;
        int ft_parity;
        int ft_flowcontrol;
        byte ft_stopBits;

        // Configure our port

        if (!ftDev.j()) {
          Log.e("j2xx", "SetConfig: device not open");
          return;
        }

        // Reset
        ftDev.a((byte) 0, (byte) 0);

        // Set Baud Rate
        ftDev.a(baud);

        // Set Data bits

        switch (dataBits) {
          // Only 7 is kept; any other request, such as 5 or 9, becomes 8.
          case 7:
            ft_databits = 7;
            break;
          default:
            ft_databits = 8;
            break;
        }

        // Parity values 0 to 4 pass through unchanged; anything else becomes 0.
        switch(parity) {
          case 1:
            ft_parity = 1;
            break;
          case 2:
            ft_parity = 2;
            break;
          case 3:
            ft_parity = 3;
            break;
          case 4:
            ft_parity = 4;
            break;
          case 0:
          default:
            ft_parity = 0;
            break;
        }

        switch (stopBits) {
          case 2:
            ft_stopBits = (byte) 2;
            break;
          default:
            ft_stopBits = (byte) 0;
            break;
        }
        ftDev.a((byte) ft_databits, ft_stopBits,
            (byte) ft_parity);


        // Flow control 1, 2 and 3 become 256, 512 and 1024; 0 and unknown values become 0.
        switch (flowControl) {
          case 1:
            ft_flowcontrol = 256;
            break;
          case 2:
            ft_flowcontrol = 512;
            break;
          case 3:
            ft_flowcontrol = 1024;
            break;
          case 0:
          default:
            ft_flowcontrol = 0;
            break;
        }

        ftDev.a((short) ft_flowcontrol, (byte) 0x0b, (byte) 0x0d);

        return;
      }

      /**
       * runFtdiApi calls this with true, so within this class only the first branch runs.
       */
      public void setModemControl(boolean dtr) {
        if(dtr) {
          ftDev.a( (byte)2);
          ftDev.l();
        }
        else {
          ftDev.o();
        }
      }

        /**
         * Declared after the methods but set by the FTDI constructor; non-null selects the FTDI
         * path in run and write2, and cancel2 nulls it to end the loop in runFtdiApi.
         */
        d ftDev = null;
    }
}
