package com.welvavex.empower.uart;

import com.welvavex.empower.Preconditions;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvavex.empower.uart.internal.IUartDevice;
import com.welvavex.empower.uart.internal.IUartEventListener;

/**
 * The UartDevice class represents a handle to an open UART device and exposes methods for interacting with the device.
 *
 * Note:
 * <ol>
 * <li>UartDevice methods throw IllegalArgumentException if the parameters are invalid.</li>
 * <li>UartDevice methods throw a UartException if an error occurs.</li>
 * </ol>
 */
public class UartDevice
{
    /** Number of bytes available to be read from the device. */
    public static final int EVENT_BYTES_AVAIL = 1;
    /** Modem status has changed. See getModemStatus for more information. */
    public static final int EVENT_MODEM_STATUS = 2;
    /** Line status has changed. See getLineStatus for more information. */
    public static final int EVENT_LINE_STATUS = 4;

    /** Overrun error occurred. */
    public static final int LINE_FLAG_OE           = 1 << 1;
    /** Parity error occurred. */
    public static final int LINE_FLAG_PE           = 1 << 2;
    /** Framing error occurred. */
    public static final int LINE_FLAG_FE           = 1 << 3;
    /** Break error occurred. */
    public static final int LINE_FLAG_BI           = 1 << 4;

    /** Clear to Send */
    public static final int MODEM_FLAG_CTS         = 1 << 4;
    /** Data Set Ready */
    public static final int MODEM_FLAG_DSR         = 1 << 5;
    /** Ring Indicator */
    public static final int MODEM_FLAG_RI          = 1 << 6;
    /** Data Carrier Detect */
    public static final int MODEM_FLAG_DCD         = 1 << 7;

    /** The complete set of data bits options for the setDataCharacteristics() function. */
    public enum DataBits {
        /**
         * Each constant's name() is sent to the service as a string, e.g. "BITS_8", so renaming a
         * constant changes what the service receives.
         */
        BITS_7, BITS_8,
    }

    /** The complete set of parity options for the setDataCharacteristics() function. */
    public enum Parity {
        /**
         * These names are also sent as strings through name(), e.g. "EVEN", so they must keep
         * matching what the service accepts.
         */
        NONE, ODD, EVEN, MARK, SPACE,
    }

    /** The complete set of stop bits options for the setDataCharacteristics() function. */
    public enum StopBits {
        /** 1 stop bit */
        BITS_1,
        /** 2 stop bits */
        BITS_2,
    }

    /** The complete set of flow control options for the setFlowControl() function. */
    public enum FlowControl {
        /** No flow control */
        NONE,
        /** RTS/CTS hardware flow control */
        RTS_CTS,
        /** DTR/DSR hardware flow control */
        DTR_DSR,
        /** XON_XOFF software flow control */
        XON_XOFF,
    }

    /**
     * The PurgeType enum is used by the purge method to indicate which purge function
     * to perform.
     */
    public enum PurgeType {
        /** Purge transmit buffer */
        TX_BUF,
        /** Purge receive buffer */
        RX_BUF,
        /** Purge transmit and receive buffers */
        TX_AND_RX_BUFS,
    }

    private static final String TAG = "UartDeviceApi";
    private final Binder mClientToken;
    /**
     * Guards mEventRelay, so concurrent setEventListener calls leave the stored relay matching the
     * last stub sent to the service.
     */
    private final Object mRelayLock = new Object();
    private final IUartDevice mRemoteDevice;
    private UartEventRelay mEventRelay;
    
    /**
     * Never called; instances come only from the package-private constructor, which
     * UartManager.openDevice uses.
     */
    private UartDevice() {
        throw new UnsupportedOperationException();
    }

    UartDevice(IUartDevice remoteDevice, Binder clientToken, Handler connectionHandler) {
        mRemoteDevice = remoteDevice;
        // The token is the same Binder that openDevice passed to the service along with the open
        // request.
        mClientToken = clientToken;
    }

    /**
     * Clears the DTR modem control signal.
     *
     * @return true on success, false if clearing the bit failed.
     */
    public boolean clearDtr() throws UartException {
        checkAdapterStatus();
        // Any exception from the remote call, checked or runtime, is wrapped in a UartException
        // that keeps the cause. Every method below follows this pattern.
        try {
            return mRemoteDevice.setDtr(false);
        } catch (Exception e) {
            throw new UartException("clearDtr() failed", e);
        }
    }

    /**
     * Clears the RTS modem control signal.
     *
     * @return true on success, false if clearing the bit failed.
     */
    public boolean clearRts() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setRts(false);
        } catch (Exception e) {
            throw new UartException("clearRts() failed", e);
        }
    }

    /**
     * Closes the UART device. After it has been closed, this UartDevice object can no longer be used.
     *
     * @throws UartException on failure
     */
    public void close() throws UartException {
        checkAdapterStatus();
        try {
            // This object keeps no closed flag. Later calls still pass the liveness check while
            // the service process lives, and reach the service.
            mRemoteDevice.close();
        } catch (Exception e) {
            throw new UartException("close() failed", e);
        }
    }

    /**
     * Returns information about the open device.
     */
    public UartDeviceInfo getInfo() throws UartException {
        // No liveness check is made here; a dead binder surfaces through the catch as a
        // UartException.
        try {
            return mRemoteDevice.getInfo();
        } catch (Exception e) {
            throw new UartException("Failed to get device serial number", e);
        }
    }

    /**
     * Returns the state of the line status register if successful.
     * Use the following constants to check the status:<br>
     * LINE_FLAG_OE - Overrun error<br>
     * LINE_FLAG_PE - Parity error<br>
     * LINE_FLAG_FE - Framing error<br>
     * LINE_FLAG_BI - Break interrupt
     *
     * @throws UartException on failure
     */
    public int getLineStatus() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.getLineStatus();
        } catch (Exception e) {
            throw new UartException("getLineStatus() failed", e);
        }
    }

    /**
     * Returns the state of the modem status register if successful.
     * Use the following constants to check the status:<br>
     * MODEM_FLAG_CTS - Clear to Send<br>
     * MODEM_FLAG_DSR - Data Set Ready<br>
     * MODEM_FLAG_RI  - Ring Indicator<br>
     * MODEM_FLAG_DCD - Data Carrier Detect
     *
     * @throws UartException on failure
     */
    public int getModemStatus() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.getModemStatus();
        } catch (Exception e) {
            throw new UartException("getModemStatus() failed", e);
        }
    }

    /**
     * Clears the break condition for the UART connection.
     *
     * @return true on success, false if clearing the break condition failed.
     */
    public boolean setBreakOff() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setBreak(false);
        } catch (Exception e) {
            throw new UartException("setBreakOff() failed", e);
        }
    }

    /**
     * Sets the break condition for the UART connection.
     *
     * Sets the UART line to the break state. All serial data is blocked; i.e. no data may be sent. BREAK is most often
     * used to reset a serial device.
     *
     * @return true on success, false if setting the break condition failed.
     */
    public boolean setBreakOn() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setBreak(true);
        } catch (Exception e) {
            throw new UartException("setBreakOn() failed", e);
        }
    }
    
    

    /**
     * register a Listener for Data events
     *
     * @param listener Listener to receive event notifications, or null to remove the current listener
     * @param mask the events to be notified of
     * @param handler Handler for invoking listener methods on a particular thread, or null to use the current thread's
     * looper.
     * @throws UartException on failure.
     * @see #EVENT_BYTES_AVAIL
     */
    public void setEventListener(UartEventListener listener, int mask, @Nullable Handler handler) throws UartException {
        Log.d(TAG, "setEventListener()");

        checkAdapterStatus();
        // The whole swap, including the remote call, runs under the lock, so two callers cannot
        // interleave relay and stub.
        synchronized (mRelayLock) {
            UartEventRelay newRelay;
            // A null listener unregisters: a null stub is sent to the service and no relay is
            // kept.
            if (listener == null) {
                newRelay = null;
            } else if (mEventRelay == null || mEventRelay.getListener() != listener || !mEventRelay.getStub().asBinder().isBinderAlive()) {
                // Throws IllegalArgumentException when handler is null and the calling thread has
                // no Looper.
                newRelay = new UartEventRelay(listener, handler);
            } else {
                newRelay = mEventRelay;
                newRelay.setHandler(handler);
            }

            try {
                // Provide the remote service with the UartEventStub object, which wraps the real listener.
                // Service will notify this stub when events occur, and the stub will relay them to the real listener.
                IUartEventListener stubToSvc;
                if (newRelay == null) {
                    stubToSvc = null;
                } else {
                    stubToSvc = newRelay.getStub();
                }

                // Store the new relay before handing its stub to the service.
                mEventRelay = newRelay;
                // The mask is passed through unchecked; the EVENT_ constants are bit flags, e.g.
                // EVENT_BYTES_AVAIL | EVENT_LINE_STATUS = 5.
                mRemoteDevice.setEventListener(stubToSvc, mask);
            } catch (Exception e) {
                // Remove bad relay
                mEventRelay = null;
                // After a failure no relay is held, even one that was working before this call.
                throw new UartException("Failed to set event listener", e);
            }
        }
    }


    /**
     * Sets the event character and the error character and enables or disables each of them.
     *
     * @param eventChar the event character
     * @param eventCharEnabled true to enable the event character, false to disable it
     * @param errorChar the error character
     * @param errorCharEnabled true to enable the error character, false to disable it
     *
     * @return true if the characters were successfully set, false on failure
     */
    public boolean setChars(int eventChar, boolean eventCharEnabled, int errorChar, boolean errorCharEnabled) throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setChars(eventChar, eventCharEnabled, errorChar, errorCharEnabled);
        } catch (Exception e) {
            throw new UartException("setChars() failed", e);
        }
    }
    
    
    /**
     * Sets the data characteristics of a UART device.
     *
     * @param databits the number of data bits, DataBits.BITS_7 or DataBits.BITS_8 are valid
     * @param parity how the parity bit is calculated, see Parity enum
     * @param stopbits how many stop bits, StopBits.BITS_1 or StopBits.BITS_2 are valid
     *
     * @return true if the data characteristics were successfully set, otherwise false.
     * @throws UartException if an internal system error occurs
     */
    public boolean setDataCharacteristics(DataBits databits, Parity parity, StopBits stopbits) throws UartException {
        checkAdapterStatus();
        try {
            // Enum names travel as strings, e.g. BITS_8, EVEN, BITS_1 become "BITS_8", "EVEN",
            // "BITS_1".
            return mRemoteDevice.setDataCharacteristics(databits.name(), parity.name(), stopbits.name());
        } catch (Exception e) {
            throw new UartException("setDataCharacteristics() failed", e);
        }
    }

    /**
     * Asserts the DTR modem control signal.
     *
     * @return true on success, false if setting the bit failed.
     */
    public boolean setDtr() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setDtr(true);
        } catch (Exception e) {
            throw new UartException("setDtr() failed", e);
        }
    }


    
    

    /**
     * Specifies the type of flow control to use.
     *
     * If DTR_DSR is selected, flowValue1 specifies the DTR level (0, 1, etc...) and flowValue2
     * specifies the DSR level. If XON_XOFF is selected then flowValue1 specifies the XON
     * character, flowValue2 specifies the XOFF character.
     *
     * @param flowControl NONE, RTS_CTS, DTR_DSR or XON_XOFF
     * @param flowValue1 (DTR level) or (XON character)
     * @param flowValue2 (DSR level) or (XOFF character)
     *
     * @return true succeeded to set flow control, false otherwise
     * @throws UartException if an internal system error occurs
     */
    public boolean setFlowControl(FlowControl flowControl, int flowValue1, int flowValue2) throws UartException {
        checkAdapterStatus();
        try {
            // flowValue1 and flowValue2 are passed through unchecked; their meaning depends on
            // flowControl, as described above.
            return mRemoteDevice.setFlowControl(flowControl.name(), flowValue1, flowValue2);
        } catch (Exception e) {
            throw new UartException("setFlowControl() failed", e);
        }
    }

    /**
     * Asserts the RTS modem control signal.
     *
     * @return true on success, false if setting the bit failed.
     */
    public boolean setRts() throws UartException {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setRts(true);
        } catch (Exception e) {
            throw new UartException("setRts() failed", e);
        }
    }

    /**
     * Sets the baud rate of the device.
     *
     * @param baudRate of the device.
     *
     * @return true if the baud rate was successfully set, otherwise false.
     * @throws IllegalArgumentException if the baud rate is not positive
     */
    public boolean setBaudRate(int baudRate) throws UartException {
        checkAdapterStatus();
        // The liveness check runs first, so a dead connection reports UartException before a bad
        // baud rate is reported.
        if (baudRate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }
        try {
            return mRemoteDevice.setBaudRate(baudRate);
        } catch (Exception e) {
            throw new UartException("setBaudRate() failed", e);
        }
    }


    /**
     * Returns the number bytes available in the device's receive queue.
     * @return Number of bytes available in receive queue.<br>
     * @throws UartException if an internal system error occurs
     */
    public int bytesAvailable() throws UartException  {
        checkAdapterStatus();
        try {
            return mRemoteDevice.bytesAvailable();
        } catch (Exception e) {
            throw new UartException("bytesAvailable() failed", e);
        }
    }

    /**
     * Purges the device's buffers.
     * @param purgeType specifies which buffer to purge.
     * @return true if the buffer was successfully purged, false otherwise
     * @throws UartException if an internal system error occurs
     */
    public boolean purge(PurgeType purgeType) throws UartException {
        checkAdapterStatus();
        try {
            // TX_AND_RX_BUFS purges both buffers in one remote call.
            return mRemoteDevice.purge(purgeType.name());
        } catch (Exception e) {
            throw new UartException("purge() failed", e);
        }
    }

    

    /**
     * Reads bytes from the receive queue.
     * @param buffer buffer to read into
     * @param offset the index of the first element of buffer where data is written
     * @param length the maximum number of bytes to read
     * @return the number of bytes actually read
     * @throws IllegalArgumentException if the offset or length is invalid
     * @throws UartException if an internal system error occurs
     */
    public int read(@NonNull byte[] buffer, int offset, int length) throws UartException {
        checkAdapterStatus();
        Preconditions.checkNotNull(buffer);

        // The range must fit inside buffer. With buffer.length 10, offset 4 and length 6 are
        // accepted, while offset 4 and length 7 are rejected. A length of 0 is allowed.
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IllegalArgumentException("invalid offset or length");
        }

        int ret;
        try {
            ret = mRemoteDevice.read(buffer, offset, length);
        } catch (Exception e) {
            throw new UartException("read() failed", e);
        }

        // Negative returns are status codes. Only -1, -2 and -3 are turned into exceptions; any
        // other value is returned as the byte count.
        if (ret == -1) {
            throw new UartException("IOException encountered during read");
        }
        if (ret == -2) {
            throw new UartException("read interrupted unexpectedly");
        }
        if (ret == -3) {
            throw new UartException("UART driver is in a bad state for this operation");
        }

        return ret;
    }

    /**
     * Writes to the device.
     *
     * @param buffer the byte array to write
     * @param length the length of data to write
     * @param cookies flag passed on to the remote device with the write request
     *
     * @return Number of bytes actually written<br>
     * @throws IllegalArgumentException if the length is invalid
     * @throws UartException if an internal system error occurs
     */
    public int write(@NonNull byte[] buffer, int length, boolean cookies) throws UartException  {
        checkAdapterStatus();
        Preconditions.checkNotNull(buffer);

        // Writing always starts at index 0 of buffer. A length of 0 up to buffer.length is
        // accepted.
        if (length < 0 || length > buffer.length) {
            throw new IllegalArgumentException("invalid length: " + length);
        }

        int ret;
        try {
            ret = mRemoteDevice.write(buffer, length, cookies);
        } catch (Exception e) {
            throw new UartException("write() failed", e);
        }

        // Only -1 is treated as an error here; any other value is returned as the count written.
        if (ret == -1) {
            throw new UartException("IOException encountered during write");
        }

        return ret;
    }

    

    
      
    private void checkAdapterStatus() throws UartException {
        // Every call except getInfo starts here. It fails fast when the process hosting the device
        // has died, before the remote call is attempted.
        if (!mRemoteDevice.asBinder().isBinderAlive()) {
            throw new UartException("Disconnected from remote device");
        }
    }


}
