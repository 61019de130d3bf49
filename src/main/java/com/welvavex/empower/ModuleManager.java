package com.welvavex.empower;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IAgentAdapter;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IModuleManagerService;
import com.welvavex.empower.internal.IModulePowerExtension;
import com.welvavex.empower.internal.IOvercurrentListener;
import com.welvavex.empower.internal.IScioConfigurationListener;
import com.welvavex.empower.internal.IScioHostPin;
import com.welvavex.empower.internal.IScioLevelListener;
import com.welvavex.empower.internal.RemoteCallResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The entry point for interfacing with Empower module devices. A
 * ModuleManager allows interaction with the ModuleManagerService while
 * abstracting connection state and binding details from the developer.
 * <p>
 * A {@code ModuleManager} is acquired via {@code acquireInstance()}.
 * Clients should implement {@code ModuleManagerStatusCallback} to be notified
 * of service connection state.
 * <p>
 * <b>Release a ModuleManager when it is no longer needed.</b> Internal handles
 * and resources will not be released until the ModuleManager is released via
 * {@code releaseInstance()}.
 * <p>
 * Clients must wait for the {@code onModuleManagerConnected()} callback before
 * interacting with the ModuleManager. Upon reconnection after a disconnect, the
 * {@code onModuleManagerConnected()} callback is reissued.
 * <p class="note">
 * Only one ModuleManagerService connection is managed per application process.
 * Handles to a ModuleManager are reference counted. Make sure to
 * {@code acquireInstance()} for each {@code releaseInstance()} called.
 *
 * @see ScioConfiguration
 * @see ScioHostPin
 */
public final class ModuleManager {


    public static final String PERMISSION_CLAIM_MODULE = "com.welvavex.empower.permission.CLAIM_MODULE";

    public static final String PERMISSION_ACCESS_MODULE_MANAGER = "com.welvavex.empower.permission.ACCESS_MODULE_MANAGER";

    static final String ACTION_START_MM_SERVICE = "com.welvavex.empower.modulemanager.ACTION_START_SERVICE";

    private static final String TAG = "ModuleManager";
    private static final String MODMAN_SVC_PKG_NAME = "com.welvavex.empower.modulemanagerservice";
    /**
     * Minimum version of Module Manager Service required.
     */
    private static final String MIN_MODMAN_SVC_VER = "1.0.0";
    /**
     * Guards sSingletonMgr.
     */
    private static final Object sStaticLock = new Object();
    private static ModuleManager sSingletonMgr;
    private static int mServiceVersion;
    /**
     * Guards mConnection.
     */
    private final Object mServiceLock = new Object();
    /**
     * One slot per bay, indexed by bay number, and null while no adapter is claimed here. The list
     * is also the lock for its own contents.
     */
    private final ArrayList<ModuleAgentAdapter> mAgentAdapters = new ArrayList<>();
    private final Object mRelayLock = new Object();
    /**
     * One listener registry per bay, indexed by bay number. It stays empty until the first
     * successful connect.
     */
    private final ArrayList<RelayRegistry<ModuleListenerEntry>> mStatusRelayMgrs =
            new ArrayList<>();
    private final RelayRegistry<OvercurrentListenerEntry> mOvercurrentRelayMgr =
            new RelayRegistry<>();
    /**
     * Stays 0 until the bay count is read on connect.
     */
    private int mBayCount = 0;
    private ModManServiceConnection mConnection;

    /** Don't let clients instantiate one directly. */
    private ModuleManager() {
    }

    /**
     * Acquires an instance of a {@code ModuleManager}. During initialization,
     * the first acquired {@code ModuleManager} instance is requested to connect
     * to the {@code ModuleManagerService}. The caller receives the connection
     * callbacks through the {@code callback} interface.
     *
     * @param context  the {@code Context}.
     * @param callback the callback to check for a {@code ModuleManagerService}
     *                 connection. Upon a successful connection, {@code callback} will be
     *                 called with the {@code ModuleManager} instance. If the connection
     *                 with {@code ModuleManagerService} is lost, then
     *                 {@code callback.onModuleManagerDisconnected()} will be called.
     * @return {@code true} if {@code ModuleManager} is successfully
     * initialized; otherwise, {@code false}.
     */
    public static boolean acquireInstance(@NonNull Context context,
                                          @NonNull ModuleManagerStatusCallback callback) {
        Log.d(TAG, "acquireInstance()");

        // Validation
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(callback);

        // First, make sure ModMan Service is available on the system.
        String svcVerStr;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(MODMAN_SVC_PKG_NAME, 0);
            svcVerStr = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Module Manager Service not found! Please be sure that this device supports "
                    + "the Empower platform and that system software is up to date.");
            return false;
        }

        // We expect an OS-like version scheme of the XX.XX.XX.XX variety. Pack it into an int
        // for easy comparisons.
        mServiceVersion = versionStringToInt(svcVerStr);
        // -1 is the parse-failure value of versionStringToInt().
        if (mServiceVersion == -1) {
            Log.e(TAG, "Module Manager version problem! Failed to parse Module Manager Service "
                    + "version number: " + svcVerStr);
            Log.e(TAG, "Please be sure that this device supports the Empower platform and "
                    + "that system software is up to date.");
            return false;
        }

        // Make sure the version is good-to-go
        int minVerInt = ModuleManager.versionStringToInt(MIN_MODMAN_SVC_VER);
        // Versions compare as packed ints. The minimum "1.0.0" packs to 16777216, so for example
        // "1.2" (16908288) passes and "0.9.9" (592128) does not.
        if (mServiceVersion < minVerInt) {
            Log.e(TAG, "Module Manager version conflict! Please be sure that this device "
                    + "supports the Empower platform and that system software is up to date.");
            Log.e(TAG, "ModMan Service ver: " + svcVerStr + "\nModMan Client ver: "
                    + MIN_MODMAN_SVC_VER);
            return false;
        }

        // sStaticLock serializes creating the shared instance, adding further clients and
        // releasing it.
        synchronized (sStaticLock) {
            if (sSingletonMgr == null) {
                // Only the application context is kept by the static instance.
                context = context.getApplicationContext();

                sSingletonMgr = new ModuleManager();
                if (!sSingletonMgr.init(context, callback)) {
                    Log.e(TAG, "Failed to connect to Module Manager Service");
                    // Cleared on failure, so the next acquireInstance() starts over with a fresh
                    // instance.
                    sSingletonMgr = null;
                    return false;
                }
            } else {
                // Later callers share the existing connection. Their callback is added to it
                // instead of binding again.
                return sSingletonMgr.addClient(callback);
            }
        }

        return true;
    }

    /**
     * Adds another client callback to the existing connection. A callback object, compared by
     * identity, is registered at most once. Acquiring twice with the same callback therefore needs
     * only one release. Every connection callback is cast to ServiceCallbackAdapter, since that is
     * the only kind this class adds.
     */
    private boolean addClient(@NonNull ModuleManagerStatusCallback callback) {
        Preconditions.checkNotNull(callback);

        try {
            ModManServiceConnection svc = demandConnection();
            for (ModManServiceConnection.ConnectionCallback cb : svc.getCallbacks()) {
                ServiceCallbackAdapter adapt = (ServiceCallbackAdapter) cb;
                if (adapt.callback == callback) {
                    // Client has already added the callback
                    return true;
                }
            }
            svc.addCallback(new ServiceCallbackAdapter(this, callback));
            return true;
        } catch (ModuleManagerException e) {
            Log.e(TAG, "Failed to get service connection object");
        }
        return false;
    }

    /**
     * The order matters here. Listeners and agent adapters are removed through the live connection
     * first, because every removal goes through getService(). The connection is unbound last. A
     * failed removal is logged and the teardown continues.
     */
    private void deinit() {
        for (OvercurrentListenerEntry entry : mOvercurrentRelayMgr.getRelays()) {
            try {
                removeOvercurrentListener(entry.getListener());
            } catch (ModuleManagerException e) {
                Log.w(TAG, "Failed to remove overcurrent listener", e);
            }
        }

        for (int bay = 0; bay < mStatusRelayMgrs.size(); ++bay) {
            // Iterates over a copy because removeModuleListener() takes entries out of this
            // registry while it is being walked.
            List<ModuleListenerEntry> lst =
                    new ArrayList<>(mStatusRelayMgrs.get(bay).getRelays());

            for (ModuleListenerEntry entry : lst) {
                try {
                    removeModuleListener(bay, entry.getListener());
                } catch (ModuleManagerException e) {
                    Log.w(TAG, "Failed to remove module status listener", e);
                }
            }
        }

        // Also release the used AgentAdapters
        synchronized (mAgentAdapters) {
            for (ModuleAgentAdapter adapt : mAgentAdapters) {
                if (adapt != null) {
                    try {
                        adapt.release();
                    } catch (ModuleManagerException ignore) {
                    }
                }
            }
        }

        synchronized (mServiceLock) {
            if (mConnection != null) {
                mConnection.unbind();
                // Once the connection is null, a repeated deinit() skips the unbind.
                mConnection = null;
            }
        }
    }

    /**
     * Returns the connection only while it reports connected. Otherwise it throws, so every public
     * call fails with ModuleManagerException while disconnected.
     */
    @NonNull
    private ModManServiceConnection demandConnection()
            throws ModuleManagerException {
        synchronized (mServiceLock) {
            ModManServiceConnection svc = getConnection();
            if (svc == null) {
                throw new ModuleManagerException("Disconnected from Module Manager Service");
            }
            return svc;
        }
    }

    /**
     * The bay index must already be validated. The list holds exactly mBayCount slots once the
     * first connect has succeeded.
     */
    @Nullable
    private ModuleAgentAdapter getAgentAdapter(int bayIndex) {
        synchronized (mAgentAdapters) {
            return mAgentAdapters.get(bayIndex);
        }
    }

    @Nullable
    private ModManServiceConnection getConnection() {
        synchronized (mServiceLock) {
            return ((mConnection == null) || (!mConnection.isConnected())) ? null : mConnection;
        }
    }

    @NonNull
    private IModuleManagerService getService()
            throws ModuleManagerException {
        return demandConnection().getModuleManager();
    }

    /**
     * The client callback is attached before bind(), so the first connect notification reaches it.
     * A failed bind leaves no connection behind.
     */
    private boolean init(Context ctx, ModuleManagerStatusCallback callback) {
        synchronized (mServiceLock) {
            if (mConnection != null) {
                Log.d(TAG, "ModuleManager.init() called more than once!");
                return false;
            }
        }

        // The service is located by this action rather than by component name.
        mConnection = new ModManServiceConnection(ctx, ModuleManager.ACTION_START_MM_SERVICE);
        mConnection.addCallback(new ServiceCallbackAdapter(this, callback));
        if (!mConnection.bind()) {
            Log.e(TAG, "Failed to bind to Module Manager service!");
            mConnection = null;
            return false;
        }

        return true;
    }

    /**
     * Runs on every connect notification. On the first successful connect it sizes the per-bay
     * lists from the service's bay count. If that call fails, the lists stay empty and mBayCount
     * stays 0, so every bay index is rejected until a later connect succeeds.
     */
    private void lazyInitRelayLists() {
        synchronized (mRelayLock) {
            if (mStatusRelayMgrs.isEmpty()) {
                try {
                    int bayCount = getService().getModuleBayCount();

                    for (int ndx = 0; ndx < bayCount; ++ndx) {
                        mStatusRelayMgrs.add(new RelayRegistry<ModuleListenerEntry>());
                    }
                    for (int ndx = 0; ndx < bayCount; ++ndx) {
                        // Null placeholders let setAgentAdapter() use set(bayIndex), and they make
                        // an unclaimed bay read as null.
                        mAgentAdapters.add(null);
                    }

                    // Assigned only after both lists are filled, so any index that passes
                    // validateBayNdx() has a slot in each list.
                    mBayCount = bayCount;

                } catch (ModuleManagerException mme) {
                    Log.e(TAG, "Module Manager exception encountered while getting module bay"
                            + " count", mme);
                } catch (RemoteException redx) {
                    Log.e(TAG, "Service exception encountered before module bay count could be"
                            + " acquired", redx);
                }
            } else {
                RemoteCallResult res = new RemoteCallResult();

                // Lists already exist, so we're probably on a reconnect. Re-add any listeners that
                // have accumulated.
                for (int bay = 0; bay < mStatusRelayMgrs.size(); ++bay) {
                    for (ModuleListenerEntry entry : mStatusRelayMgrs.get(bay).getRelays()) {

                        // Each module listener is re-sent with its existing stub. A failure for
                        // one listener is logged and the rest are still tried. Errors reported in
                        // res are not checked here.
                        try {
                            getService().addModuleListener(bay, entry.getStub(), res);
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to add module status listener during re-init");
                        }
                    }
                }
                for (OvercurrentListenerEntry entry : mOvercurrentRelayMgr.getRelays()) {
                    try {
                        getService().addOvercurrentListener(entry.getStub(), res);
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to add overcurrent listener during re-init");
                    }
                }
            }
        }
    }

    /**
     * Release an instance of the {@code ModuleManager}. When the last client
     * callback is removed, all associated resources are released.
     *
     * @param callback the callback associated with the {@code ModuleManager}
     *                 that is being released.
     */
    public static void releaseInstance(@NonNull ModuleManagerStatusCallback callback) {
        Preconditions.checkNotNull(callback);

        synchronized (sStaticLock) {
            if (sSingletonMgr != null) {
                int remaining = sSingletonMgr.removeClient(callback);
                if (remaining == 0) {
                    sSingletonMgr.deinit();
                    sSingletonMgr = null;
                }
            }
        }
    }

    /**
     * Removes the callback and returns how many remain, and a result of 0 makes releaseInstance()
     * tear everything down. A missing or disconnected connection also returns 0, so a release
     * while disconnected always triggers the full cleanup.
     */
    private int removeClient(ModuleManagerStatusCallback callback) {
        try {
            ModManServiceConnection svc = getConnection();
            if (svc == null) {
                return 0;
            }

            for (ModManServiceConnection.ConnectionCallback cb : svc.getCallbacks()) {
                ServiceCallbackAdapter adapt = (ServiceCallbackAdapter) cb;
                if (adapt.callback == callback) {
                    svc.removeCallback(adapt);
                    break;
                }
            }

            return svc.getCallbackCount();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get service connection object", e);
        }

        // A negative count prevents cleanup in releaseInstance().
        return -1;
    }

    private void setAgentAdapter(int bayIndex, @Nullable ModuleAgentAdapter adapt) {
        synchronized (mAgentAdapters) {
            mAgentAdapters.set(bayIndex, adapt);
        }
    }

    /**
     * Throws if a remote call reported an error.
     *
     * @param res Result of a ModuleManagerService RPC
     * @throws ModuleManagerException if the RPC was unsuccessful
     */
    private static void throwOnError(RemoteCallResult res) throws ModuleManagerException {
        // Any nonzero error code counts as failure, and errorMsg becomes the exception message.
        if (res.errorCode != 0) {
            throw new ModuleManagerException(res.errorMsg);
        }
    }

    /**
     * The valid range is 0 to mBayCount - 1. While mBayCount is still 0, every index fails.
     */
    private void validateBayNdx(int bayNdx) throws ModuleManagerException {
        if ((bayNdx < 0) || (bayNdx >= mBayCount)) {
            throw new ModuleManagerException("Invalid bay index: " + bayNdx);
        }
    }

    /**
     * Convert a web-esque version string to an int comparable to future versions. Breaks down
     * at version 256.x
     * @param versionString the version string
     * @return an int representing the version, or -1 if it cannot be parsed
     */
    private static int versionStringToInt(String versionString) {
        // \Q.\E quotes the dot so it is matched literally rather than as a regex wildcard. The
        // limit of 4 keeps any fifth part attached to the fourth token. "1.2.3.4.5" therefore
        // leaves "4.5" to parse, which fails and yields -1.
        String[] tokens = versionString.split("\\Q.\\E", 4);   // Regex.
        int version = 0;

        try {
            for (int token = 0; token < tokens.length; ++token) {
                int tokNum = Integer.parseInt(tokens[token]);
                // Use Big-endian form!
                version |= tokNum << ((3 - token) * 0b1000);
            }
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Invalid version number: " + versionString);
            return -1;
        }

        return version;
    }

    /**
     * Adds a listener for a module bay. The listener receives changes in the
     * {@code ModuleStatus} and the properties of the module in the bay.
     *
     * @param bayIndex the module bay index, in the valid range of zero to
     *                 {@link ModuleManager#getModuleBayCount()} - 1.
     * @param listener the {@code ModuleListener} that wants to receive
     *                 notifications of changes associated with the bay.
     * @param cbHandler the handler which the listener's notification methods are called on.
     * @throws ModuleManagerException if the {@code listener} is not added
     *                                successfully.
     * @see #getModuleBayCount()
     */
    public void addModuleListener(int bayIndex, @NonNull ModuleListener listener,
                                  @Nullable Handler cbHandler) throws ModuleManagerException {
        Preconditions.checkNotNull(listener, "listener is null!");
        IModuleManagerService svc = getService();

        validateBayNdx(bayIndex);

        ModuleListenerEntry entry;
        RelayRegistry<ModuleListenerEntry> statusRlyMgr;
        boolean added = false;
        synchronized (mStatusRelayMgrs) {
            statusRlyMgr = mStatusRelayMgrs.get(bayIndex);
            entry = statusRlyMgr.findRelay(listener);
            // Adding a listener that is already present only swaps its handler, and the same stub
            // is sent again.
            if (entry == null) {
                entry = new ModuleListenerEntry(listener, cbHandler);
                statusRlyMgr.addRelay(entry);
                added = true;
            } else {
                entry.setHandler(cbHandler);
            }
        }

        RemoteCallResult res = new RemoteCallResult();
        try {
            svc.addModuleListener(bayIndex, entry.getStub(), res);
        } catch (Exception e) {
            // A remote failure removes an entry added by this call; one from an earlier
            // successful registration stays.
            if (added) statusRlyMgr.remove(listener);
            throw new ModuleManagerException("addModuleListener() failed", e);
        }
        if (res.errorCode != 0 && added) {
            statusRlyMgr.remove(listener);
        }
        throwOnError(res);
    }

    /**
     * Adds an OvercurrentListener for overcurrent status. The listener will
     * receive notifications of global overcurrent status changes.
     *
     * @param listener the {@code OvercurrentListener} that wants to receive
     *                 notifications of hardware overcurrent changes.
     * @param cbHandler the handler which the listener's notification method is called on.
     * @throws IllegalArgumentException if {@code cbHandler} is {@code null} and the thread
     *                                  on which the listener is being added does not have a Looper.
     * @throws ModuleManagerException if the {@code listener} is not added
     *                                successfully.
     */
    public void addOvercurrentListener(@NonNull OvercurrentListener listener,
                                       @Nullable Handler cbHandler) throws ModuleManagerException {
        Preconditions.checkNotNull(listener, "listener is null!");
        IModuleManagerService svc = getService();

        // With no handler, the calling thread must own a Looper. This is checked before the
        // registry is touched, so a rejected call leaves no entry.
        if (cbHandler == null) {
            if (Looper.myLooper() == null) {
                throw new IllegalArgumentException("Current thread does not contain a Looper!");
            }
        }

        OvercurrentListenerEntry entry;
        boolean added = false;
        synchronized (mOvercurrentRelayMgr) {
            entry = mOvercurrentRelayMgr.findRelay(listener);
            if (entry == null) {
                entry = new OvercurrentListenerEntry(listener, cbHandler);
                mOvercurrentRelayMgr.addRelay(entry);
                added = true;
            } else {
                entry.setHandler(cbHandler);
            }
        }

        RemoteCallResult res = new RemoteCallResult();
        try {
            svc.addOvercurrentListener(entry.getStub(), res);
        } catch (Exception e) {
            if (added) mOvercurrentRelayMgr.remove(listener);
            throw new ModuleManagerException("addOvercurrentListener() failed", e);
        }
        if (res.errorCode != 0 && added) {
            mOvercurrentRelayMgr.remove(listener);
        }
        throwOnError(res);
    }

    /**
     * Claims a module in the specified module bay and returns an
     * {@code AgentAdapter} for the module. Claiming again from this client
     * returns the existing {@code AgentAdapter} if the service still hands out
     * the same remote adapter.
     *
     * @param bayIndex   the module bay index, in the valid range of zero to
     *                   {@link ModuleManager#getModuleBayCount()} - 1.
     * @param moduleId   the credentials used to claim the module.
     * @param pwrExt     an optional {@code ModulePowerExtension} notified of
     *                   module power events, or {@code null}.
     * @return {@code AgentAdapter} for the claimed module interface.
     * @throws ModuleManagerException if unable to claim the module or the bay
     *                                index value is invalid.
     * @see #getModuleBayCount()
     */
    @Nullable
    public AgentAdapter claimModule(int bayIndex, @NonNull String moduleId,
                                    @Nullable ModulePowerExtension pwrExt)
            throws ModuleManagerException {
        Preconditions.checkNotNull(moduleId, "credentials is null!");

        ModuleAgentAdapter agentAdapt;
        IModuleManagerService svc = getService();

        validateBayNdx(bayIndex);
        RemoteCallResult res = new RemoteCallResult();

        // The whole claim runs under the adapter-list lock, so two claims on one bay cannot
        // interleave between reading the slot and storing the new adapter. getAgentAdapter() and
        // setAgentAdapter() take the same monitor again, which Java allows on one thread.
        synchronized (mAgentAdapters) {
            ModuleAgentAdapter curAgent = getAgentAdapter(bayIndex);
            PowerExtensionStub pwrExtStub = null;
            Binder claimToken;

            // A previous adapter is reused only while its remote binder is alive. Its claim token
            // is then sent again, so the service sees the same claimant. A dead adapter is dropped
            // and a fresh token is minted.
            if ((curAgent != null) && (curAgent.agentAdapter.asBinder().isBinderAlive())) {
                pwrExtStub = curAgent.getPowerExtension();
                // The existing power-extension stub is kept only when it wraps the very same
                // extension instance. A different extension gets a new stub, and a null extension
                // sends none.
                if ((pwrExtStub == null) || (pwrExtStub.getClientExtension() != pwrExt)) {
                    pwrExtStub = (pwrExt == null) ? null : new PowerExtensionStub(pwrExt);
                }
                claimToken = curAgent.binder;
            } else {
                curAgent = null;
                claimToken = new Binder();
                pwrExtStub = (pwrExt == null) ? null : new PowerExtensionStub(pwrExt);
            }

            IAgentAdapter agent;
            try {
                agent = svc.claimModule(claimToken, bayIndex, moduleId, pwrExtStub, res);
            } catch (Exception e) {
                throw new ModuleManagerException("claimModule() failed", e);
            }
            throwOnError(res);

            // A failed claim or a null agent throws, so this method never returns null.
            if (agent == null) {
                throw new ModuleManagerException(
                        "Unexpected null agent adapter during module claim");
            }

            // When the service hands back the identical remote adapter, the existing wrapper and
            // its registered configuration listeners stay valid. Otherwise a new wrapper replaces
            // it in the bay slot.
            if (curAgent != null) {
                if (agent.asBinder() == curAgent.agentAdapter.asBinder()) {
                    // Seems good. Update the power extension.
                    curAgent.setPowerExtension(pwrExtStub);
                    return curAgent;
                }

                // Agent changed, we'll have to new up a new AgentAdapter
                Log.d(TAG, "claimModule() - reclaiming, but IAgentAdapter differs! Creating new "
                        + "AgentAdapter");
            }

            agentAdapt = new ModuleAgentAdapter(claimToken, bayIndex, agent, pwrExtStub);
            setAgentAdapter(bayIndex, agentAdapt);
        }

        return agentAdapt;
    }

    /**
     * Last-resort cleanup when the instance is collected without a final releaseInstance().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        deinit();
    }

    /**
     * For testing only! Acquires an interface that can be used to manipulate the Empower device
     * for testing application behavior.
     * @return an EmpowerHardware object
     */
    @Nullable
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public EmpowerHardware getEmpowerHardwareForTesting() {
        return new EmpowerHardware();
    }

    /**
     * Retrieves the number of module power bays on the system.
     * @return the number of module power bays.
     * @throws ModuleManagerException if an Exception occurs while making the
     *         call.
     */
    public int getModuleBayCount() throws ModuleManagerException {
        IModuleManagerService svc = getService();
        try {
            return svc.getModuleBayCount();
        } catch (Exception e) {
            throw new ModuleManagerException("getModuleBayCount() failed", e);
        }
    }

    /**
     * Returns the module bay index that a USB device is associated with.
     * @param usbDevice The configured USB device
     * @return the index of the module bay that the USB device is
     *         connected to, as reported by the service.
     * @throws ModuleManagerException if an Exception occurs while making the
     *         call.
     */
    public int getModuleBayIndex(@NonNull UsbDevice usbDevice) throws ModuleManagerException {
        Preconditions.checkNotNull(usbDevice, "usbDevice is null!");

        IModuleManagerService svc = getService();
        try {
            return svc.getModuleBayIndex(usbDevice);
        } catch (Exception e) {
            throw new ModuleManagerException("getModuleBayIndex() failed", e);
        }
    }
    /**
     * Get the possibly empty set of properties associated with the module of
     * this bay.
     *
     * @param bayNdx The module bay index
     * @return the Hash map of the module properties
     * @throws ModuleManagerException        if an Exception occurs while making the
     *                                       call or the bay index value is invalid.
     * @see ModuleAgentAdapter#setProperties(HashMap)
     * @see ModuleAgentAdapter#clearProperties()
     */
    @NonNull
    public HashMap<String, String> getModuleProperties(int bayNdx) throws ModuleManagerException {
        IModuleManagerService svc = getService();
        validateBayNdx(bayNdx);

        RemoteCallResult res = new RemoteCallResult();
        HashMapWrapper hmw;
        try {
            hmw = svc.getModuleProperties(bayNdx, res);
        } catch (Exception e) {
            throw new ModuleManagerException("getModuleProperties() failed", e);
        }
        throwOnError(res);

        return hmw.getHashMap();
    }

    /**
     * Get the status of a module bay.
     *
     * @param bayNdx the module bay index, in the valid range of zero to
     *               {@link ModuleManager#getModuleBayCount()} - 1.
     * @return status of the module in the bay.
     * @throws ModuleManagerException if an Exception occurs while making the
     *                                call.
     * @see #getModuleBayCount()
     */
    @NonNull
    public ModuleStatus getModuleStatus(int bayNdx) throws ModuleManagerException {
        IModuleManagerService svc = getService();

        RemoteCallResult res = new RemoteCallResult();
        ModuleStatus status;
        try {
            status = svc.getModuleStatus(bayNdx, res);
        } catch (Exception e) {
            throw new ModuleManagerException("getModuleStatus() failed", e);
        }
        throwOnError(res);

        return status;
    }

    /**
     * Get the current state of the module hardware overcurrent statuses.
     *
     * @return {@code true} if an overcurrent is occurring; otherwise,
     *         {@code false}.
     * @throws ModuleManagerException if an Exception occurs while making the
     *         call.
     */
    public boolean getOvercurrentStatus() throws ModuleManagerException {
        IModuleManagerService svc = getService();

        RemoteCallResult res = new RemoteCallResult();
        boolean overCurrent;
        try {
            overCurrent = svc.getOvercurrentStatus(res);
        } catch (Exception e) {
            throw new ModuleManagerException("notifyUserEnable() failed", e);
        }
        throwOnError(res);

        return overCurrent;
    }

    /**
     * Indicates whether the module in a bay supports pulse per second (PPS).
     * @param bayIndex the module bay index, in the valid range of zero to
     *                 {@link ModuleManager#getModuleBayCount()} - 1.
     * @return {@code true} if PPS is supported; otherwise, {@code false}.
     * @throws ModuleManagerException
     *           if an Exception occurs while making the call.
     */
    public boolean isPpsAvailable(int bayIndex)
            throws ModuleManagerException {
        IModuleManagerService svc = getService();

        RemoteCallResult res = new RemoteCallResult();
        boolean ppsAvailable;
        try {
            ppsAvailable = svc.isPpsAvailable(bayIndex, res);
        } catch (Exception e) {
            throw new ModuleManagerException("isPpsAvailable() failed", e);
        }
        throwOnError(res);

        return ppsAvailable;
    }

    /**
     * Indicates whether the module in a bay is allowed to power up by the user.
     *
     * @param bayNdx    the module bay index, in the valid range of zero to
     *                  {@link ModuleManager#getModuleBayCount()} - 1.
     * @param userEnable {@code true} to enable the port; otherwise,
     *                  {@code false} to disable the port.
     * @throws ModuleManagerException if an Exception occurs while making the
     *         call.
     */
    public void notifyUserEnable(int bayNdx, boolean userEnable) throws ModuleManagerException {
        IModuleManagerService svc = getService();

        RemoteCallResult res = new RemoteCallResult();
        try {
            svc.notifyUserEnable(bayNdx, userEnable, res);
        } catch (Exception e) {
            throw new ModuleManagerException("notifyUserEnable() failed", e);
        }
        throwOnError(res);
    }

    /**
     * Remove a previously added listener from changes for a module bay so it no
     * longer receives module notifications.
     *
     * @param bayIndex the module bay index, in the valid range of zero to
     *                 {@link ModuleManager#getModuleBayCount()} - 1.
     * @param listener the {@code ModuleListener} that wants to be removed.
     * @throws ModuleManagerException if an Exception occurs while making the
     *                                call.
     */
    public void removeModuleListener(int bayIndex, @NonNull ModuleListener listener)
            throws ModuleManagerException {
        Preconditions.checkNotNull(listener, "listener is null!");

        IModuleManagerService svc = getService();
        validateBayNdx(bayIndex);

        ModuleListenerEntry entry;
        synchronized (mStatusRelayMgrs) {
            // The local entry is dropped before the remote call, so it is gone here even if that
            // call fails. An unknown listener is a no-op with no remote call.
            entry = mStatusRelayMgrs.get(bayIndex).remove(listener);
        }

        if (entry != null) {
            RemoteCallResult res = new RemoteCallResult();
            try {
                svc.removeModuleListener(bayIndex, entry.getStub(), res);
            } catch (Exception e) {
                throw new ModuleManagerException("removeModuleListener() failed", e);
            }
            throwOnError(res);
        }
    }

    /**
     * Removes the Overcurrent listener.
     *
     * @param listener the {@code OvercurrentListener} that wants to be removed.
     * @throws ModuleManagerException if an Exception occurs while making the
     *                                call.
     */
    public void removeOvercurrentListener(@NonNull OvercurrentListener listener)
            throws ModuleManagerException {
        Preconditions.checkNotNull(listener, "listener is null!");

        IModuleManagerService svc = getService();

        OvercurrentListenerEntry entry;
        synchronized (mOvercurrentRelayMgr) {
            // Same as for module listeners: the entry leaves the registry first, and an unknown
            // listener makes no remote call.
            entry = mOvercurrentRelayMgr.remove(listener);
        }

        if (entry != null) {
            RemoteCallResult res = new RemoteCallResult();
            try {
                svc.removeOvercurrentListener(entry.getStub(), res);
            } catch (Exception e) {
                throw new ModuleManagerException("removeOvercurrentListener() failed", e);
            }
            throwOnError(res);
        }
    }

    /**
     * For internal testing only.
     */
    public class EmpowerHardware {
        /**
         * Only the enclosing ModuleManager creates these. As an inner class, each call uses that
         * manager's connection and bay count.
         */
        private EmpowerHardware() {
        }

        /**
         * Sets the fake global overcurrent detection state.
         *
         * @param overcurrent true if an overcurrent should be detected
         * @throws ModuleManagerException thrown if an error occurs while making the remote call.
         * @return the value reported by the service
         */
        public boolean setFakeGlobalOvercurrent(boolean overcurrent) throws ModuleManagerException {
            IModuleManagerService svc = getService();

            RemoteCallResult res = new RemoteCallResult();
            boolean ocFalse;
            try {
                ocFalse = svc.setFakeOvercurrentStatus(overcurrent, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setFakeGlobalOvercurrent() failed", e);
            }
            throwOnError(res);

            return ocFalse;
        }

        /**
         * Sets the fake attachment state for a module bay.
         *
         * @param bayIndex the index of the bay for which to set the state
         * @param attached true to set the module attached, false to set the module detached
         * @throws ModuleManagerException thrown if an error occurs while making the remote call.
         * @return the value reported by the service
         */
        public boolean setFakeModuleAttach(int bayIndex, boolean attached)
                throws ModuleManagerException {
            IModuleManagerService svc = getService();
            validateBayNdx(bayIndex);

            RemoteCallResult res = new RemoteCallResult();
            boolean lastState;
            try {
                lastState = svc.setFakePortAttachedStatus(bayIndex, attached, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setFakeModuleAttach() failed", e);
            }
            throwOnError(res);

            return lastState;
        }

        /**
         * Set the fake overcurrent state of a specific module bay.
         *
         * @param bayIndex the index of the bay to set the state
         * @param overcurrent true to emit an overcurrent notification, and false to emit a
         *                    restore notification
         * @throws ModuleManagerException thrown if an error occurs while making the remote call.
         * @return the value reported by the service
         */
        public boolean setFakeModuleOvercurrent(int bayIndex, boolean overcurrent)
                throws ModuleManagerException {
            IModuleManagerService svc = getService();
            validateBayNdx(bayIndex);

            RemoteCallResult res = new RemoteCallResult();
            boolean lastFake;
            try {
                lastFake = svc.setFakePortOvercurrentStatus(bayIndex, overcurrent, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setFakeModuleOvercurrent() failed", e);
            }
            throwOnError(res);

            return lastFake;
        }
    }

    // Private class representing an entity that will notify attached listeners of SCIO level
    // changes.
    private static class ScioLevelListenerEntry
            extends ListenerRelay<IScioLevelListener, ScioLevelListener> {
        /**
         * Invoked on a binder thread. The work is posted through the entry's handler, and a client
         * exception is logged so it does not propagate back into the IPC call.
         */
        private final IScioLevelListener.Stub levelStub = new IScioLevelListener.Stub() {
            @Override
            public void levelChanged(final int channel, final boolean level) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getListener().levelChanged(channel, level);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while calling client code: ", e);
                        }
                    }
                };
                post(run);
            }
        };

        /**
         * Create a new entry.
         *
         * @param listener the level listener that will listen to level changes
         * @param cbHandler the handler that dispatches the calls to the listener
         */
        private ScioLevelListenerEntry(@NonNull ScioLevelListener listener,
                                       @Nullable Handler cbHandler) {
            super(listener, cbHandler);
        }

        /**
         * @return The stub object bound to the IPC bridge
         */
        @NonNull
        public IScioLevelListener getStub() {
            return levelStub;
        }
    }

    // Private class representing an entity that will notify attached listeners of changes in the
    // registration state of SCIO configurations.
    private static class ScioConfigurationListenerEntry
            extends ListenerRelay<IScioConfigurationListener, ScioConfigurationListener> {
        /**
         * Both callbacks are posted through the entry's handler, and client exceptions are caught
         * and logged there.
         */
        private final IScioConfigurationListener.Stub configStub =
                new IScioConfigurationListener.Stub() {
                    @Override
                    public void configurationDeregistered(final ScioConfiguration config) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getListener().configurationDeregistered(config);
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception while calling client code: ", e);
                                }
                            }
                        };
                        post(runnable);
                    }

                    @Override
                    public void configurationRegistered(final ScioConfiguration config) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getListener().configurationRegistered(config);
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception while calling client code: ", e);
                                }
                            }
                        };
                        post(runnable);
                    }
                };

        /**
         * Create a new entry.
         *
         * @param listener the configuration listener to notify
         * @param cbHandler the handler that will dispatch the call to the listener
         */
        private ScioConfigurationListenerEntry(@NonNull ScioConfigurationListener listener,
                                               @Nullable Handler cbHandler) {
            super(listener, cbHandler);
        }

        /**
         *
         * @return The stub object bound to the IPC bridge
         */
        @NonNull
        public IScioConfigurationListener getStub() {
            return configStub;
        }
    }

    // Private class representing an entity that will notify attached listeners of global
    // overcurrent changes.
    private static class OvercurrentListenerEntry
            extends ListenerRelay<IOvercurrentListener, OvercurrentListener> {
        /**
         * Posted through the entry's handler, and a client exception is caught and logged.
         */
        private final IOvercurrentListener.Stub overcurrentStub =
                new IOvercurrentListener.Stub() {
                    @Override
                    public void globalOcChanged(final boolean overcurrent) {
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getListener().globalOcChanged(overcurrent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception while calling client code: ", e);
                                }
                            }
                        };
                        post(run);
                    }
                };

        /**
         * Create a new entry.
         *
         * @param listener the overcurrent listener to notify
         * @param cbHandler the handler that will dispatch the calls to the listener
         */
        private OvercurrentListenerEntry(@NonNull OvercurrentListener listener,
                                         @Nullable Handler cbHandler) {
            super(listener, cbHandler);
        }

        /**
         *
         * @return The stub object bound to the IPC bridge
         */
        public IOvercurrentListener getStub() {
            return overcurrentStub;
        }
    }

    // Private class representing an entity that will notify attached listeners of status and
    // property changes of a module bay.
    private static class ModuleListenerEntry
            extends ListenerRelay<IModuleListener, ModuleListener> {
        /**
         * Both callbacks are posted through the entry's handler instead of running on the binder
         * thread.
         */
        private final IModuleListener moduleStub = new IModuleListener.Stub() {
            @Override
            public void propertiesChanged(final int bayIndex, final HashMapWrapper properties) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The properties map is unwrapped when the runnable runs, on the
                            // handler's thread.
                            getListener().propertiesChanged(bayIndex, properties.getHashMap());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while calling client code: ", e);
                        }
                    }
                };
                post(run);
            }

            @Override
            public void statusChanged(final int bayIndex, final ModuleStatus status) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getListener().statusChanged(bayIndex, status);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while calling client code: ", e);
                        }
                    }
                };
                post(run);
            }
        };

        /**
         * Create a new entry.
         *
         * @param listener the listener to broadcast to
         * @param cbHandler the handler that will dispatch the calls to the listener
         */
        private ModuleListenerEntry(
                @NonNull ModuleListener listener,
                @Nullable Handler cbHandler
        ) {
            super(listener, cbHandler);
        }

        /**
         *
         * @return The stub object bound to the IPC bridge
         */
        @NonNull
        public IModuleListener getStub() {
            // One stub is created per entry, so the add and remove calls for a listener pass the
            // same object.
            return moduleStub;
        }
    }

    // Wraps a remote IScioHostPin and manages its level listeners locally.
    private static class ScioHostPinProxy implements ScioHostPin {
        private final IScioHostPin pin;
        private final RelayRegistry<ScioLevelListenerEntry> levelListeners =
                new RelayRegistry<>();

        /**
         * Every pin call checks the binder first, so a dead host fails with ModuleManagerException
         * before any remote call.
         */
        private void checkAlive() throws ModuleManagerException {
            if (!pin.asBinder().isBinderAlive()) {
                throw new ModuleManagerException("Disconnected from Scio Host Pin service");
            }
        }

        private ScioHostPinProxy(Binder serverToken, @NonNull IScioHostPin pin) {
            Preconditions.checkNotNull(pin);
            this.pin = pin;
        }

        @Override
        public void addLevelListener(@NonNull ScioLevelListener listener,
                                     @Nullable Handler cbHandler) throws ModuleManagerException {
            checkAlive();

            ScioLevelListenerEntry entry;
            boolean added = false;
            synchronized (levelListeners) {
                // A listener that is already present only gets its handler swapped.
                entry = levelListeners.findRelay(listener);
                if (entry == null) {
                    entry = new ScioLevelListenerEntry(listener, cbHandler);
                    levelListeners.addRelay(entry);
                    added = true;
                } else {
                    entry.setHandler(cbHandler);
                }
            }

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.addLevelListener(entry.getStub(), res);
            } catch (Exception e) {
                // A remote failure removes an entry added by this call; one from an earlier
                // successful registration stays.
                if (added) levelListeners.remove(listener);
                throw new ModuleManagerException("addScioConfigurationListener() failed", e);
            }
            if (res.errorCode != 0 && added) {
                levelListeners.remove(listener);
            }
            throwOnError(res);
        }

        @Override
        public void close() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.close(res);
            } catch (Exception e) {
                throw new ModuleManagerException("close() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public int getChannel() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            int channel;
            try {
                channel = pin.getChannel(res);
            } catch (Exception e) {
                throw new ModuleManagerException("getChannel() failed", e);
            }
            throwOnError(res);

            return channel;
        }

        @Override
        public boolean getLevel() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            boolean level;
            try {
                level = pin.getLevel(res);
            } catch (Exception e) {
                throw new ModuleManagerException("getLevel() failed", e);
            }
            throwOnError(res);

            return level;
        }

        @Override
        public void removeLevelListener(ScioLevelListener listener) throws ModuleManagerException {
            Preconditions.checkNotNull(listener, "listener is null!");
            checkAlive();

            ScioLevelListenerEntry trash;
            synchronized (levelListeners) {
                // The entry leaves the registry before the remote call. An unknown listener makes
                // no remote call.
                trash = levelListeners.remove(listener);
            }

            if (trash != null) {
                RemoteCallResult res = new RemoteCallResult();
                try {
                    pin.removeLevelListener(trash.getStub(), res);
                } catch (Exception e) {
                    throw new ModuleManagerException("removeScioConfigurationListener() failed", e);
                }
                throwOnError(res);
            }
        }

        @Override
        public void setModeHiZ() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.setModeHiZ(res);
            } catch (Exception e) {
                throw new ModuleManagerException("setModeTristate() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setModeInput(String activeEdge, boolean polarity, boolean debounce)
                throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.setModeInput(activeEdge, polarity, debounce, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setModeInput() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setModeOutput(boolean level) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.setModeOutput(level, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setModeOutput() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setOutputLevel(boolean level) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.setOutputLevel(level, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setOutputLevel() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setPpsEnable(boolean pulsePerSec) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                pin.setPpsEnable(pulsePerSec, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setModeOutput() failed", e);
            }
            throwOnError(res);
        }
    }

    private static class ServiceCallbackAdapter
            implements ModManServiceConnection.ConnectionCallback {
        private final ModuleManager manager;
        private final ModuleManagerStatusCallback callback;

        private ServiceCallbackAdapter(ModuleManager manager,
                                       ModuleManagerStatusCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        public void onApiConnected() {
            // The relay lists are set up, or listeners re-registered on reconnect, before the
            // client hears of the connection. This means bay indices already validate when
            // onModuleManagerConnected() runs. Every client's adapter makes this call, so with
            // several clients it runs once per client on each connect.
            manager.lazyInitRelayLists();

            try {
                // Client exceptions are logged, so a failing callback does not break connection
                // handling.
                callback.onModuleManagerConnected(manager);
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code: " + e.getMessage());
            }
        }

        @Override
        public void onApiDisconnected() {
            try {
                callback.onModuleManagerDisconnected();
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code: " + e.getMessage());
            }
        }
    }

    // Relays power events from the service to the client's ModulePowerExtension.
    private static class PowerExtensionStub extends IModulePowerExtension.Stub {
        private final ModulePowerExtension extension;

        private PowerExtensionStub(@NonNull ModulePowerExtension pwrExt) {
            Preconditions.checkNotNull(pwrExt);
            extension = pwrExt;
        }

        // Not named getExtension(): android.os.IBinder has a getExtension() of its own since API 30.
        @NonNull
        private ModulePowerExtension getClientExtension() {
            return extension;
        }

        /**
         * These run directly on the binder thread that delivers the call. No handler is involved.
         */
        @Override
        public void postPowerOn() {
            try {
                getClientExtension().poweredOn();
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code!", e);
            }
        }

        @Override
        public void prePowerOff() {
            try {
                getClientExtension().poweringOff();
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code!", e);
            }
        }

        @Override
        public void stateChanged(String oldState, String newState) {
            try {
                // States arrive as enum names. A name that is not a DetailedState constant makes
                // valueOf() throw, which is logged and the client is not called.
                getClientExtension().stateChanged(
                        ModuleStatus.DetailedState.valueOf(oldState),
                        ModuleStatus.DetailedState.valueOf(newState)
                );
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code!", e);
            }
        }

        @Override
        public void stateChanging(String oldState, String newState) {
            try {
                getClientExtension().stateChanging(
                        ModuleStatus.DetailedState.valueOf(oldState),
                        ModuleStatus.DetailedState.valueOf(newState)
                );
            } catch (Exception e) {
                Log.e(TAG, "Exception while calling client code!", e);
            }
        }
    }

    // Wraps the remote IAgentAdapter of a claimed module and manages its listeners locally.
    private class ModuleAgentAdapter implements AgentAdapter {
        /**
         * An inner class, so release() can clear this manager's slot for the bay.
         */
        private final RelayRegistry<ScioConfigurationListenerEntry> configListeners =
                new RelayRegistry<>();
        private final IAgentAdapter agentAdapter;
        private final int bayIndex;
        // Claim token; also guards the power extension
        private final Binder binder;
        private PowerExtensionStub powerExtension;

        ModuleAgentAdapter(@NonNull Binder self, int bayIndex, @NonNull IAgentAdapter adapt,
                           @Nullable PowerExtensionStub pwrExt) {
            Preconditions.checkNotNull(self);
            Preconditions.checkNotNull(adapt);

            binder = self;
            this.bayIndex = bayIndex;
            agentAdapter = adapt;
            powerExtension = pwrExt;
        }

        @Override
        public void addScioConfigurationListener(@NonNull ScioConfigurationListener listener,
                             @Nullable Handler cbHandler) throws ModuleManagerException {
            Preconditions.checkNotNull(listener, "listener is null!");
            checkAlive();

            ScioConfigurationListenerEntry entry;
            boolean added = false;
            synchronized (configListeners) {
                // A listener that is already present only gets its handler swapped, and the same
                // stub is sent again.
                entry = configListeners.findRelay(listener);
                if (entry == null) {
                    entry = new ScioConfigurationListenerEntry(listener, cbHandler);
                    configListeners.addRelay(entry);
                    added = true;
                } else {
                    entry.setHandler(cbHandler);
                }
            }

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.addScioConfigurationListener(entry.getStub(), res);
            } catch (Exception e) {
                // A remote failure removes an entry added by this call; one from an earlier
                // successful registration stays.
                if (added) configListeners.remove(listener);
                throw new ModuleManagerException("addScioConfigurationListener() failed", e);
            }
            if (res.errorCode != 0 && added) {
                configListeners.remove(listener);
            }
            throwOnError(res);
        }

        @Override
        public void clearProperties() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.clearProperties(res);
            } catch (Exception e) {
                throw new ModuleManagerException("clearProperties() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public int getModuleBayIndex() {
            return bayIndex;
        }

        @Override
        @NonNull
        public ScioConfiguration[] getScioConfigurations(int filter) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            ScioConfiguration[] configs;
            try {
                configs = agentAdapter.getScioConfigurations(filter, res);
            } catch (Exception e) {
                throw new ModuleManagerException("getScioConfigurations() failed", e);
            }
            throwOnError(res);

            return configs;
        }

        @Override
        @NonNull
        public ModuleStatus getStatus() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            ModuleStatus status;
            try {
                status = agentAdapter.getStatus(res);
            } catch (Exception e) {
                throw new ModuleManagerException("getStatus() failed", e);
            }
            throwOnError(res);

            return status;
        }

        @Override
        public void notifyAgentEnable(boolean onOff) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.notifyAgentEnable(onOff, res);
            } catch (Exception e) {
                throw new ModuleManagerException("notifyAgentEnable() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void notifyUnrecoverableError(@NonNull ModuleStatus.ErrorCode errCode,
                                             @Nullable String message)
                throws ModuleManagerException {
            Preconditions.checkNotNull(errCode, "errCode is null!");
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                // The error code crosses the IPC boundary as its enum name.
                agentAdapter.notifyUnrecoverableError(errCode.name(), message, res);
            } catch (Exception e) {
                throw new ModuleManagerException("notifyUnrecoverableError() failed", e);
            }
            throwOnError(res);
        }

        @Override
        @Nullable
        public ScioHostPin registerScioConfiguration(@NonNull ScioConfiguration config)
                throws ModuleManagerException {
            Preconditions.checkNotNull(config, "config is null!");
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();

            // A fresh Binder per registration serves as this client's endpoint for that
            // configuration.
            Binder clientEndpoint = new Binder();
            IScioHostPin pin;
            try {
                pin = agentAdapter.registerScioConfiguration(clientEndpoint, config, res);
            } catch (Exception e) {
                throw new ModuleManagerException("registerScioConfiguration() failed", e);
            }
            throwOnError(res);

            return new ScioHostPinProxy(clientEndpoint, pin);
        }

        @Override
        public void release() throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();

            // Clean up the configuration listeners, if necessary.
            for (ScioConfigurationListenerEntry entry : configListeners.getRelays()) {
                // Configuration listeners are unregistered before the remote release. A failure
                // for one is logged and the release continues.
                try {
                    removeScioConfigurationListener(entry.getListener());
                } catch (ModuleManagerException redx) {
                    Log.w(TAG, "Failed to remove SCIO Config listener during release()");
                }
            }

            try {
                agentAdapter.release(res);
            } catch (Exception e) {
                throw new ModuleManagerException("release() failed", e);
            } finally {
                // The bay slot is cleared even when the remote release throws, so a later claim
                // starts with a fresh token.
                setAgentAdapter(bayIndex, null);
            }

            throwOnError(res);
        }

        @Override
        public void removeScioConfigurationListener(@NonNull ScioConfigurationListener listener)
                throws ModuleManagerException {
            Preconditions.checkNotNull(listener, "listener is null!");
            checkAlive();

            ScioConfigurationListenerEntry entry;
            synchronized (configListeners) {
                // The entry leaves the registry before the remote call. An unknown listener makes
                // no remote call.
                entry = configListeners.remove(listener);
            }

            if (entry != null) {
                RemoteCallResult res = new RemoteCallResult();
                try {
                    agentAdapter.removeScioConfigurationListener(entry.getStub(), res);
                } catch (Exception e) {
                    throw new ModuleManagerException("removeScioConfigurationListener() failed", e);
                }
                throwOnError(res);
            }
        }

        @Override
        public void setAirplaneModeSupport(boolean enable) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.setAirplaneModeSupport(enable, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setAirplaneModeSupport() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setProperties(@NonNull HashMap<String, String> properties)
                throws ModuleManagerException {
            Preconditions.checkNotNull(properties, "properties is null!");
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.setProperties(new HashMapWrapper(properties), res);
            } catch (Exception e) {
                throw new ModuleManagerException("setProperties() failed", e);
            }
            throwOnError(res);
        }

        @Override
        public void setVbusOnSuspend(boolean enableVBUS) throws ModuleManagerException {
            checkAlive();

            RemoteCallResult res = new RemoteCallResult();
            try {
                agentAdapter.setVbusOnSuspend(enableVBUS, res);
            } catch (Exception e) {
                throw new ModuleManagerException("setVbusOnSuspend() failed", e);
            }
            throwOnError(res);
        }

        @Nullable
        private PowerExtensionStub getPowerExtension() {
            // Locking on the claim token guards powerExtension between claimModule() updates and
            // readers.
            synchronized (binder) {
                return powerExtension;
            }
        }

        private void checkAlive() throws ModuleManagerException {
            if (!agentAdapter.asBinder().isBinderAlive()) {
                throw new ModuleManagerException("Disconnected from Agent Adapter service");
            }
        }

        private void setPowerExtension(@Nullable PowerExtensionStub pwrExt) {
            synchronized (binder) {
                powerExtension = pwrExt;
            }
        }
    }
}
