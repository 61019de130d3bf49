package com.welvavex.empower.uart;

import com.welvavex.empower.Preconditions;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvavex.empower.uart.internal.IAvailabilityCallback;
import com.welvavex.empower.uart.internal.IUartDevice;
import com.welvavex.empower.uart.internal.IUartManager;

/**
 * <p>Discovers and opens UART devices.
 *
 * <p>Acquire an instance of this API by calling acquireInstance(). The obtained
 * instance can then be used to enumerate and open UART devices.
 *
 * <p>All UartManager methods throw a UartException if an error occurs.
 *
 * <br>Example code:
 * <pre class="prettyprint">
 * boolean bound = UartManager.acquireInstance(this, new UartApiStatusCallback() {
 *      public void onUartApiConnected(UartManager uartMgr)
 *      {
 *          try {
 *              UartDeviceInfo[] devs = uartMgr.getDeviceInfoList();
 *
 *              for (UartDeviceInfo uartDev : devs) {
 *                  if (! uartMgr.isDeviceAvailable(uartDev)) {
 *                      continue;
 *                  }
 *
 *                  UartDevice dev = uartMgr.openDevice(uartDev, 2400, DataBits.BITS_8, Parity.EVEN, StopBits.BITS_1, FlowControl.RTS_CTS, 1, 1);
 *
 *                  // Set line status listener.
 *              }
 *          } catch (UartException ex) {
 *              return;
 *          }
 *      }
 *
 *      public void onUartApiDisconnected()
 *      {
 *      }
 *  });
 * </pre>
 *
 */
public class UartManager {

    /**
     * <p>Callback interface for notification of available UART devices
     */
    public interface AvailabilityCallback
    {
        /**
         * Notification that a UART device has become available.
         *
         * @param devInfo an object representing the available device
         */
        void onUartDeviceAvailable(UartDeviceInfo devInfo);

        /**
         * Notification that a UART device has been removed from the system.
         *
         * @param devInfo an object representing the UART device
         */
        void onUartDeviceRemoved(UartDeviceInfo devInfo);

        /**
         * Notification that a UART device is no longer available.
         *
         * @param devInfo an object representing the unavailable device
         */
        void onUartDeviceUnavailable(UartDeviceInfo devInfo);

    }

    /**
     * Intent action used by ServiceConnection2 to bind the UART Manager service.
     */
    private static final String ACTION_BIND_UART_API = "com.garrobex.serialdevicemanager.uart.BIND_API";
    private static final String TAG = "UartManagerApi";
    /**
     * Guards sSingletonMgr and the adding and removing of client callbacks by the _locked methods.
     */
    private static final Object sStaticLock = new Object();

    /**
     * One manager per process, shared by every acquireInstance caller. It is cleared when the last
     * callback is released or when binding fails.
     */
    private static UartManager sSingletonMgr;

    private final RelayManager<AvailabilityRelay> mAvailabilityRelayMgr;

    private final Object mServiceLock = new Object();
    private ServiceConnection2 mSvcConnection;

    private UartManager() {
        mAvailabilityRelayMgr = new RelayManager<AvailabilityRelay>();
    }

    /**
     * Asynchronously creates a UartManager API instance. The returned object will be passed to the provided
     * UartApiStatusCallback.onUartApiConnected() method.
     *
     * @param context application context used to create this API instance
     * @param callback UartApiStatusCallback callback object that will be notified when the returned
     * UartApiManager instance is available for use
     *
     * @return true if the API was successfully bound to, false otherwise
     */
    public static boolean acquireInstance(@NonNull Context context, @NonNull UartApiStatusCallback callback)
    {
        Log.d(TAG, "acquireInstance()api");

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(callback);

        synchronized (sStaticLock)
        {
            if (sSingletonMgr == null)
            {
                // The singleton outlives the caller, so only the application context is kept
                // rather than an Activity's context.
                Context appContext = context.getApplicationContext();
                sSingletonMgr = new UartManager();
                if (sSingletonMgr.init(appContext, callback) == false)
                {
                    Log.e(TAG, "Failed to connect to UART Manager Service");
                    // Cleared so that a later acquireInstance starts over with a fresh bind.
                    sSingletonMgr = null;
                    return false;
                }
            }
            else
            {
                // Later callers join the existing connection; whether adding succeeded is not
                // used.
                sSingletonMgr.addClient_locked(callback);
            }
        }
        return true;
    }

    private boolean addClient_locked(UartApiStatusCallback callback)
    {
        try
        {
            // A connection still binding is joined too; its listeners hear onApiConnected later.
            ServiceConnection2 conn = getBoundConnection();
            boolean alreadyThere = false;

            // Make sure client instance hasn't been added already
            for (ServiceConnection2.ConnectionListener forwarder : conn.getListeners())
            {
                // The cast holds because only ApiStatusForwarder instances are ever added to this
                // connection. Identity comparison stops one callback from being added twice.
                if (((ApiStatusForwarder)forwarder).mCallback == callback)
                {
                    alreadyThere = true;
                    break;
                }
            }
            if (!alreadyThere)
            {
                conn.addListener(new ApiStatusForwarder(this, callback));
            }
        }
        catch (UartException e)
        {
            Log.e(TAG, "Failed to get service connection object");
            return false;
        }

        return true;

    }

    /**
     * Frees resources and unbinds from the UART Manager service.
     *
     */
    private void deinit()
    {
        Log.d(TAG, "deinit()");

        synchronized (mServiceLock)
        {
            // A second call finds null and does nothing.
            if (mSvcConnection != null)
            {
                mSvcConnection.unbind();
                mSvcConnection = null;
            }
        }
    }

    private ServiceConnection2 getConnection() throws UartException
    {
        synchronized (mServiceLock)
        {
            // A connection that exists but is not connected is reported the same way as no
            // connection.
            if (mSvcConnection == null || !mSvcConnection.isConnected())
            {
                throw new UartException("Disconnected from UART Manager Service");
            }
            return mSvcConnection;
        }
    }

    /** The connection, connected or not; it throws only once the manager is deinitialized. */
    private ServiceConnection2 getBoundConnection() throws UartException
    {
        synchronized (mServiceLock)
        {
            if (mSvcConnection == null)
            {
                throw new UartException("UART Manager API released");
            }
            return mSvcConnection;
        }
    }

    /**
     * Obtains the service object from the service connection.
     *
     * @return IUartManager service
     * @exception UartException if this object has been deinitialized and is therefore invalid.
     */
    private IUartManager getService() throws UartException
    {
        return getConnection().getService();
    }

    
    private boolean init(Context appContext, UartApiStatusCallback callback)
    {
        synchronized (mServiceLock)
        {
            if (mSvcConnection != null)
            {
                Log.d(TAG, "UartManager.init() called more than once!");
                return false;
            }

            mSvcConnection = new ServiceConnection2(appContext, ACTION_BIND_UART_API);

            // Registered before bind(), so the first connection notification already has a
            // listener to forward to.
            mSvcConnection.addListener(new ApiStatusForwarder(this, callback));

            // bind() only starts binding. Clients learn of the connection through onApiConnected.
            if (mSvcConnection.bind() == false)
            {
                Log.e(TAG, "Failed to bind to UART Manager service!");
                mSvcConnection = null;
                return false;
            }

            return true;
        }

    }

    /**
     * Removes the given callback object from the collection of consumers and
     * deinitializes the API if this is the last consumer.
     *
     * @param callback UartApiStatusCallback the callback object to unregister
     *
     */
    public static void releaseInstance(@NonNull UartApiStatusCallback callback)
    {
        Preconditions.checkNotNull(callback);

        synchronized (sStaticLock)
        {
            if (sSingletonMgr != null)
            {
                // Zero means the last callback is gone, so the manager unbinds. A result of -1 (the
                // manager already deinitialized) keeps the singleton.
                if (sSingletonMgr.removeClient_locked(callback) == 0)
                {
                    sSingletonMgr.deinit();
                    sSingletonMgr = null;
                }
            }
        }
    }

    private int removeClient_locked(UartApiStatusCallback callback)
    {
        ServiceConnection2 conn;
        try
        {

            // Also while disconnected, so a released client is not called again on a reconnect.
            conn = getBoundConnection();

            for (ServiceConnection2.ConnectionListener listener : conn.getListeners())
            {
                ApiStatusForwarder forwarder = (ApiStatusForwarder)listener;
                if (forwarder.mCallback == callback)
                {
                    conn.removeListener(forwarder);
                    break;
                }
            }

            // The count after removal: with two clients, removing one gives 1 and the manager
            // stays bound. An unknown callback leaves the count unchanged.
            return conn.getListenerCount();
        }
        catch (UartException e)
        {
            Log.e(TAG, "Failed to get service connection object", e);
        }
        return -1;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        // Unbinds if the manager is collected while still bound.
        deinit();
    }

    /**
     * Returns a list of available devices.
     *
     * @return an array of devInfo objects, which can be passed to openDevice() to open devices.
     * @throws UartException if disconnected from the UART Manager service or an internal system error occurs
     */
    public UartDeviceInfo[] getDeviceInfoList() throws UartException  {
        IUartManager service = getService();
        try {
            return service.getDeviceInfoList();
        } catch (Exception e) {
            throw new UartException("getDeviceInfoList() failed", e);
        }
    }

    /**
     * Returns the version of the Uart API
     *
     * @return version
     * @throws UartException if disconnected from the UART Manager service or an internal system error occurs
     */
    public int getVersion() throws UartException {
        IUartManager service = getService();
        try {
            return service.getVersion();
        } catch (Exception e) {
            throw new UartException("getVersion() failed", e);
        }
    }

    /**
     * Indicates if a device represented by a UartDeviceInfo object is available for opening.
     * This method is useful when the only information available to the client is the devInfo object
     * (instead of a UartDevice object).
     *
     * @param devInfo the device information
     * @return true if the device is available, false otherwise
     * @throws UartException if disconnected from the UART Manager service or an internal system error occurs
     */
    public boolean isDeviceAvailable(@NonNull UartDeviceInfo devInfo) throws UartException
    {
        Preconditions.checkNotNull(devInfo, "devInfo is null!");
        IUartManager service = getService();
        try {
            return service.isDeviceAvailable(devInfo);
        } catch (Exception e) {
            throw new UartException("isDeviceAvailable() failed", e);
        }
    }

    /**
     * Obtains an object that can be used to perform Uart operations with the device.
     *
     * @param devInfo the device information
     * @param baudRate for the device
     * @param databits numer of data bits, DataBits.BITS_7 and DataBits.BITS_8 are valid
     * @param parity how the parity bit is calculated, see Parity enum
     * @param stopbits number of stop bits, StopBits.BITS_1 and StopBits.BITS_2 are valid
     * @param flowControl flow control, see FlowControl enum
     * @param flowValue1 (dtr level) or (xon character)
     * @param flowValue2 (dsr level) or (xoff character)
     *
     * @return UartDevice object.
     * @throws IllegalArgumentException if the baud rate is not positive
     * @throws UartException if disconnected from the UART Manager service or an internal system error occurs
     * @throws UartException if the device could not be opened
     */
    public UartDevice openDevice(@NonNull UartDeviceInfo devInfo, int baudRate, @NonNull UartDevice.DataBits databits,
        @NonNull UartDevice.Parity parity, @NonNull UartDevice.StopBits stopbits, @NonNull UartDevice.FlowControl flowControl,
        int flowValue1, int flowValue2) throws UartException
    {
        Preconditions.checkNotNull(devInfo);
        Preconditions.checkNotNull(databits);
        Preconditions.checkNotNull(parity);
        Preconditions.checkNotNull(stopbits);
        Preconditions.checkNotNull(flowControl);

        // A fresh token for each open, sent to the service and kept by the returned UartDevice.
        Binder token = new Binder();
        IUartDevice remoteDevice;
        IUartManager service = getService();
        // getService runs before this check, so a disconnected manager reports UartException
        // before a bad baud rate is reported.
        if (baudRate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }

        try
        {
            remoteDevice = service.openDevice(devInfo, baudRate, databits.name(), parity.name(),
                stopbits.name(), flowControl.name(), flowValue1, flowValue2, token);
        }
        catch (Exception e)
        {
            throw new UartException("openDevice() failed", e);
        }

        // A null result means the service did not open the device.
        if (remoteDevice == null)
        {
            throw new UartException("Failed to open device: " + devInfo);
        }
        return new UartDevice(remoteDevice, token, getConnection().getHandler());
    }

    /**
     * Registers to be notified of available Usb UART devices (via
     * AvailabilityCallback.onUartDeviceAvailable).
     *
     * Note: Callbacks are invoked on the given handler, or on the current thread's looper if the handler is null.
     *
     * @param cb AvailabilityCallback to register
     * @param callbackHandler Handler for invoking the callback, or null to use the current thread's looper
     * @throws UartException if disconnected from the UART Manager service or an internal system error occurs
     */
    public void registerAvailabilityCallback(@NonNull AvailabilityCallback cb, @Nullable Handler callbackHandler)
        throws UartException
    {
        IUartManager service = getService();

        AvailabilityRelay relay;
        boolean added = false;

        // Lookup, add and the remote registration happen atomically under this lock.
        synchronized (mAvailabilityRelayMgr)
        {
            relay = mAvailabilityRelayMgr.getRelay(cb);
            if (relay == null)
            {
                // Throws IllegalArgumentException when callbackHandler is null and the calling
                // thread has no Looper.
                relay = new AvailabilityRelay(cb, callbackHandler);
                mAvailabilityRelayMgr.addRelay(relay);
                added = true;
            }
            else
            {
                // Registering the same callback again keeps its stub and only changes where
                // callbacks run.
                relay.setHandler(callbackHandler);
            }
            try
            {
                service.registerAvailabilityCallback(relay.getStub());
            }
            catch (Exception e)
            {
                // On failure a relay added by this call is dropped; one kept from an earlier
                // successful registration stays.
                if (added)
                {
                    mAvailabilityRelayMgr.removeRelay(cb);
                }
                throw new UartException("Failed to register availability callback", e);
            }
        }

    }

    /**
     * Unregisters the given AvailabilityCallback object.
     *
     * @param cb AvailabilityCallback to unregister
     * @throws UartException if disconnected from the UART Manager service
     */
    public void unregisterAvailabilityCallback(@NonNull AvailabilityCallback cb) throws UartException  {
        IUartManager service = getService();

        AvailabilityRelay relay;

        synchronized (mAvailabilityRelayMgr)
        {
            // The relay is forgotten locally before the remote call. A failing remote unregister
            // is ignored, so the callback stays forgotten.
            relay = mAvailabilityRelayMgr.removeRelay(cb);
        }
        if (relay != null)
        {
            try
            {
                service.unregisterAvailabilityCallback(relay.getStub());
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Passes connection events to the client callback. Exceptions thrown by client code are logged
     * and never propagate into the connection's dispatch.
     */
    private static class ApiStatusForwarder implements ServiceConnection2.ConnectionListener
    {
        private UartApiStatusCallback mCallback;
        private UartManager mManager;

        private ApiStatusForwarder(@NonNull UartManager mgr, @NonNull UartApiStatusCallback cb)
        {
            mManager = mgr;
            mCallback = cb;
        }

        @Override
        public void onApiConnected()
        {
            try
            {
                mCallback.onUartApiConnected(mManager);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception while calling client code: " + e.getMessage());
            }
        }

        @Override
        public void onApiDisconnected()
        {
            try
            {
                mCallback.onUartApiDisconnected();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception while calling client code: " + e.getMessage());
            }
        }
    }

    private static class AvailabilityRelay extends ListenerRelay<IAvailabilityCallback, AvailabilityCallback>
    {
        /**
         * The service calls these methods on a binder thread. Each one posts to the handler
         * current at that moment, so setHandler affects later events and the client runs on that
         * Looper.
         */
        private final IAvailabilityCallback.Stub stub = new IAvailabilityCallback.Stub()
        {
            @Override
            public void onDeviceAvailable(final UartDeviceInfo devInfo)
            {
            	
                Runnable availableTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                        	Log.e(TAG, "onUartDeviceAvailable=" + String.valueOf(devInfo.getUsbDevice().getProductId()));
                            getListener().onUartDeviceAvailable(devInfo);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Exception while calling client code.", e);
                        }
                    }

                };
                getHandler().post(availableTask);
            }

            @Override
            public void onDeviceRemoved(final UartDeviceInfo devInfo)
            {
                Runnable removedTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getListener().onUartDeviceRemoved(devInfo);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Exception while calling client code.", e);
                        }
                    }
                };
                getHandler().post(removedTask);
            }

            @Override
            public void onDeviceUnavailable(final UartDeviceInfo devInfo)
            {
                Runnable unavailableTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getListener().onUartDeviceUnavailable(devInfo);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Exception while calling client code.", e);
                        }
                    }
                };
                getHandler().post(unavailableTask);
            }
        };

        private AvailabilityRelay(@NonNull AvailabilityCallback listener, @Nullable Handler handler)
        {
            super(listener, handler);
        }

        public IAvailabilityCallback getStub()
        {
            return stub;
        }
    }

}
