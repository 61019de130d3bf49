package com.welvavex.empower.abstractmsp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvavex.empower.ModuleListener;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;
import com.welvavex.empower.ModuleManagerStatusCallback;
import com.welvavex.empower.ModuleStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class for implementing a ModuleManager client service. The subclass must provide an implementation for
 * {@link #createAgent(Context)} which will create an application specific Agent (an object that derives from
 * {@link AbstractAgent}).<BR>
 * <BR>
 * When a USB device in a module bay is attached, the service requests USB permission for it. Once permission is
 * granted and the Agent has successfully claimed the module,
 * {@link AbstractAgent#onUsbDeviceValid(android.hardware.usb.UsbDevice)} will be called.
 *
 * @param <T>
 *            the type of agent managed by the service
 */
public abstract class AbstractManagerService<T extends AbstractAgent> extends Service {
    private static final String TAG = "AbstractManagerService";

    /**
     * Enqueues the specified code to run on the main thread
     * @param command the code to run
     */
    static void runOnMainThread(@NonNull final Runnable command) {
        // Runs inline when already on the main thread, so callers there see the effect before
        // returning; from other threads the command is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run();
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(command);
        }
    }

    /**
     * Holds devices attached before the ModuleManager connects; they are drained in
     * onModuleManagerConnected.
     */
    private final ArrayList<UsbDevice> mPendingDevices = new ArrayList<>(1);
    /**
     * mAgents also serves as the lock for mBound and mLastStartId.
     */
    private final ArrayList<T> mAgents = new ArrayList<>(1);
    private Handler mMainHandler;
    private String mUsbPermAction;
    /**
     * Passed to stopSelf, so a stop does not take effect if a newer start command has arrived
     * since.
     */
    private int mLastStartId = -1;
    private boolean mBound = false;

    private final Object mModMgrLock = new Object();
    private ModuleManager mModMgr;
    private final AbstractManagerService<T>.ManagerStatusCallback mModMgrCallback = new ManagerStatusCallback();
    private final AbstractManagerService<T>.ModuleStatusListener mModListener = new ModuleStatusListener();

    private void clearAgentList() {
        final ArrayList<T> list;
        synchronized (mAgents) {
            // Snapshot, because shutdownAgent removes entries from mAgents.
            list = new ArrayList<>(mAgents);
        }

        for (final T agent : list) {
            shutdownAgent(agent);
        }
    }

    /**
     * Creates a new T
     *
     * @return the new agent
     */
    @Nullable
    protected abstract T createAgent(@NonNull final Context context);

    /**
     * Returns an instance of the custom binder for the service subclass
     *
     * @param intent
     *              the service intent
     * @return the custom binder to communicate with the service, or null to not allow binding
     */
    @Nullable
    protected abstract IBinder getBinder(@NonNull final Intent intent);

    /**
     * Dequeues a pending UsbDevice
     *
     * @return the first pending UsbDevice
     */
    @Nullable
    private UsbDevice dequeueDevice() {
        synchronized (mPendingDevices) {
            if (mPendingDevices.isEmpty()) {
                return null;
            } else {
                return mPendingDevices.remove(0);
            }
        }
    }

    private int failedStart(final String msg) {
        Log.e(TAG, msg);

        // The service stops only when no agent is active; a bad start command leaves existing
        // agents running.
        synchronized (mAgents) {
            if (mAgents.isEmpty()) {
                shutdownService();
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    private T findAgentOnBay(final int bayIndex) {
        synchronized (mAgents) {
            for (final T agent : mAgents) {
                if (agent.getModuleBayIndex() == bayIndex) {
                    return agent;
                }
            }
        }

        return null;
    }

    /**
     * The caller must hold the mAgents lock. Matches on vendor ID, product ID and serial number,
     * where two null serials match, so a re-attached device reuses its existing agent.
     */
    @Nullable
    private T findMatchingAgent_locked(@NonNull final UsbDevice device) {
        Preconditions.requireNonNull(device);

        for (final T agent : mAgents) {
            final UsbDevice agentDevice = agent.getUsbDevice();
            if (agentDevice.getVendorId() == device.getVendorId()
                    && agentDevice.getProductId() == device.getProductId()) {
                final String thisSerialNumber = agentDevice.getSerialNumber();
                final String thatSerialNumber = device.getSerialNumber();
                if (null == thisSerialNumber
                        ? null == thatSerialNumber
                        : thisSerialNumber.equals(thatSerialNumber)) {
                    return agent;
                }
            }
        }

        return null;
    }

    private void handleUsbDeviceReady(@NonNull final UsbDevice device) {
        T agent;
        boolean isNewAgent = false;
        boolean removeExisting = false;
        boolean shutdownSvc = false;

        // Decisions are made under the lock; subclass callbacks and service shutdown happen after
        // it is released.
        synchronized (mAgents) {
            agent = findMatchingAgent_locked(device);
            if (null == agent) {
                agent = createAgent(getApplicationContext());
                if (null == agent) {
                    return;
                }
                // Set before setNewUsbDevice, which refuses the device when no ModuleManager is
                // set.
                agent.setModuleManager(getModuleMananger());
            }

            if (agent.setNewUsbDevice(device)) {
                if (!mAgents.contains(agent)) {
                    mAgents.add(agent);
                    isNewAgent = true;
                }
            } else {
                Log.w(TAG, "Agent rejected new USB device");
                if (mAgents.contains(agent)) {
                    removeExisting = true;
                    mAgents.remove(agent);
                }
                // Also applies to a newly created agent that was never added, so an adapter it
                // claimed is released.
                agent.shutdown(); // Disassociate the rejected agent
                // The service stops once the last agent is gone.
                shutdownSvc = mAgents.isEmpty();
            }
        }

        if (isNewAgent) {
            // Only notify of agent status changes outside synchronized block
            onAgentAdded(agent);
        } else {
            if (removeExisting) {
                onAgentRemoved(agent);
            }

            if (shutdownSvc) {
                shutdownService();
            }
        }
    }

    private void handleUsbPermissionResult(final Intent intent) {
        // Drops any intent whose action is not this service's permission action.
        if (!mUsbPermAction.equals(intent.getAction())) {
            return;
        }

        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (null == device) {
            Log.e(TAG, "USB permission result received without UsbDevice!");
            return;
        }

        // A missing extra counts as denied.
        final boolean permGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        if (!permGranted) {
            Log.w(TAG, "USB permission denied for device " + VidPid.stringifyVidPid(device));
            return;
        }

        Log.d(TAG, "Permission granted for device " + VidPid.stringifyVidPid(device));
        handleUsbDeviceReady(device);
    }

    /**
     * Enqueues a pending UsbDevice
     *
     * @param device
     *              the pending UsbDevice
     */
    private void queueDevice(@NonNull final UsbDevice device) {
        synchronized (mPendingDevices) {
            mPendingDevices.add(device);
        }
    }

    private void requestUsbPermission(@NonNull final UsbDevice device) {
        Preconditions.requireNonNull(device);

        final ModuleManager moduleMgr = getModuleMananger();
        if (null == moduleMgr) {
            Log.e(TAG, "requestUsbPermission() - Lost connection to ModuleManager");
            return;
        }

        final int bayIndex;
        try {
            bayIndex = moduleMgr.getModuleBayIndex(device);
            // -1 means the device is not in a module bay; no permission is requested for it.
            if (-1 == bayIndex) {
                Log.d(TAG, "USB device " + VidPid.stringifyVidPid(device) + " is not in a module bay. Ignoring...");
                return;
            }
        } catch (final ModuleManagerException mme) {
            Log.e(TAG, "Failed to get module bay index", mme);
            return;
        }

        Log.d(TAG, "Requesting USB Permission for " + VidPid.stringifyVidPid(device));
        // Mutable, so the USB service can add its extras; explicit, as API 34 wants for a mutable one.
        final PendingIntent permission = PendingIntent.getBroadcast(this, 0,
                new Intent(mUsbPermAction).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        final UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);
        // With permission already held, the agent is set up directly. Otherwise the result arrives
        // through mPermReceiver.
        if (usbMgr.hasPermission(device)) {
            handleUsbDeviceReady(device);
        } else {
            usbMgr.requestPermission(device, permission);
        }
    }

    /** @param instance the ModuleManager instance, or null when the connection is lost */
    private void setModuleManager(final ModuleManager instance) {
        synchronized (mModMgrLock) {
            mModMgr = instance;
        }
    }

    private void shutdownAgent(@NonNull final T agent) {
        Preconditions.requireNonNull(agent);

        final boolean contained;
        final boolean empty;

        // Membership and emptiness are captured now. The main-thread runnable acts on these values
        // even if the list changes first.
        synchronized (mAgents) {
            contained = mAgents.contains(agent);
            if (contained) {
                mAgents.remove(agent);
            }

            empty = mAgents.isEmpty();
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Agent shutdown, the removal callback and the service stop all run on the main
                // thread.
                agent.shutdown();
                if (contained) {
                    onAgentRemoved(agent);
                }

                if (empty) {
                    shutdownService();
                }
            }
        });
    }

    /**
     * Get the T managed by the service that manages the specified usb device, if one exists
     *
     * @param device
     *            the usb device
     * @return the agent, or null if no matching agent
     */
    @Nullable
    public T getAgent(@NonNull final UsbDevice device) {
        Preconditions.requireNonNull(device);

        synchronized (mAgents) {
            for (final T agent : mAgents) {
                // Matches by UsbDevice.equals, unlike the vendor, product and serial match used
                // when devices attach.
                if (agent.getUsbDevice().equals(device)) {
                    return agent;
                }
            }
        }
        return null;
    }

    /**
     * Get the T managed by the service at the specified index, if one exists
     *
     * @param index
     *            the index
     * @return the agent, or null if no matching agent
     */
    @Nullable
    public T getAgentAt(final int index) {
        synchronized (mAgents) {
            // getAgentCount re-enters the same monitor, which Java allows.
            if (index >= 0 && index < getAgentCount()) {
                return mAgents.get(index);
            }
        }

        return null;
    }

    /** @return the number of agents managed by the service */
    public int getAgentCount() {
        synchronized (mAgents) {
            return mAgents.size();
        }
    }

    /** @return a list of all agents managed by the service */
    @NonNull
    public List<T> getAllAgents() {
        synchronized (mAgents) {
            return new ArrayList<>(mAgents);
        }
    }

    /**
     * @return the ModuleManager instance. May be null if ModuleManager is not currently available
     */
    @Nullable
    public ModuleManager getModuleMananger() {
        synchronized (mModMgrLock) {
            return mModMgr;
        }
    }

    /**
     * Not intended to be overridden
     *
     * @param intent
     *            the intent
     * @see Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        final IBinder binder = getBinder(intent);

        // A null binder refuses binding and leaves mBound unchanged.
        if (null != binder) {
            // Cannot shutdown service while it is bound
            synchronized (mAgents) {
                mBound = true;
            }
        }
        return binder;
    }

    /** Called when a module (and thus, an agent) is added to the manager service */
    protected void onAgentAdded(@NonNull final T agent) {
    }

    /** Called when a module (and thus, an agent) is removed from the manager service */
    protected void onAgentRemoved(@NonNull final T agent) {
    }

    /** Called when the service is being de-initialized */
    protected void onDeinit() {
    }

    /**
     * Called when the service is being initialized
     *
     * @return false to shut down the service
     */
    protected boolean onInit() {
        return true;
    }

    /**
     * Not intended to be overridden
     *
     * @see Service#onCreate()
     */
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();

        // These must exist before acquireInstance: the connect callback registers listeners on
        // mMainHandler and requests permission with mUsbPermAction.
        mMainHandler = new Handler(Looper.getMainLooper());
        mUsbPermAction = getPackageName() + ".USB_PERMISSION";

        // Registered before any permission request can be made.
        // From API 33 a receiver of the app's own broadcasts says so (required from API 34).
        if (android.os.Build.VERSION.SDK_INT >= 33)
            registerReceiver(mPermReceiver, new IntentFilter(mUsbPermAction), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mPermReceiver, new IntentFilter(mUsbPermAction));

        // Creation fails if no ModuleManager instance can be acquired.
        if (!ModuleManager.acquireInstance(getApplicationContext(), mModMgrCallback)) {
            throw new IllegalStateException("Failed to acquire instance of Module Manager");
        }
    }

    /**
     * Not intended to be overridden
     *
     * @see Service#onDestroy()
     */
    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown order is subclass teardown, then agents, then the ModuleManager and the
        // receiver.
        onDeinit();
        clearAgentList();

        ModuleManager.releaseInstance(mModMgrCallback);
        unregisterReceiver(mPermReceiver);
    }

    /**
     * Not intended to be overridden
     *
     * @see Service#onRebind(Intent)
     */
    @Override
    public void onRebind(Intent intent) {
        synchronized (mAgents) {
            mBound = true;
        }
    }

    /**
     * Not intended to be overridden
     *
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mAgents) {
            // Recorded before validation, so even a rejected start updates the id used by
            // stopSelf.
            mLastStartId = startId;
        }

        final String action = intent.getAction();
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            return failedStart("Unexpected start command action: " + action);
        }

        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return failedStart("onStartCommand intent does not include a UsbDevice!");
        }

        Log.d(TAG, "onStartCommand() : USB device " + VidPid.stringifyVidPid(device));

        // Before the ModuleManager connects, bay indexes cannot be looked up, so the device waits
        // in the queue.
        if (null == getModuleMananger()) {
            queueDevice(device);
        } else {
            requestUsbPermission(device);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Not intended to be overridden
     *
     * @see Service#onUnbind(Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (mAgents) {
            mBound = false;
        }

        // No longer bound. Shutdown if no agents either
        if (getAgentCount() == 0) {
            shutdownService();
        }

        // Returning true makes the system call onRebind for later binds, which sets mBound again.
        return true;
    }

    /** Stops this service unless it is bound by a client */
    public void shutdownService() {
        synchronized (mAgents) {
            // A bound service stays up; onUnbind calls this again once the last client leaves.
            if (mBound) {
                return;
            }
        }

        stopSelf(mLastStartId);
    }

    private class ManagerStatusCallback implements ModuleManagerStatusCallback {
        @Override
        public void onModuleManagerConnected(final ModuleManager manager) {
            setModuleManager(manager);

            try {
                final int moduleBayCount = manager.getModuleBayCount();
                for (int i = 0; i < moduleBayCount; i++) {
                    // One listener per bay, called back on the main thread. A failure stops
                    // registration for the remaining bays, but connection setup continues.
                    manager.addModuleListener(i, mModListener, mMainHandler);
                }
            } catch (final ModuleManagerException mme) {
                Log.e(TAG, "Failed to register module listener(s)");
            }

            // If init fails, queued devices stay queued and are not processed.
            if (!onInit()) {
                Log.e(TAG, "Failed to initialize manager service");
                shutdownService();
                return;
            }

            // dequeueDevice takes the same monitor again, which is reentrant.
            synchronized (mPendingDevices) {
                UsbDevice device;
                while (null != (device = dequeueDevice())) {
                    requestUsbPermission(device);
                }
            }
        }

        @Override
        public void onModuleManagerDisconnected() {
            Log.w(TAG, "Module Manager disconnected!");
            // Agents are shut down before the manager reference is cleared.
            clearAgentList();
            setModuleManager(null);
        }
    }

    private class ModuleStatusListener implements ModuleListener {
        @Override
        public void propertiesChanged(final int bayIndex, final HashMap<String, String> properties) {
        }

        @Override
        public void statusChanged(final int bayIndex, final ModuleStatus status) {
            // Only the OFF_VACANT state removes the agent on that bay.
            if (status.getDetailedState() == ModuleStatus.DetailedState.OFF_VACANT) {
                final T agent = findAgentOnBay(bayIndex);

                if (null != agent) {
                    shutdownAgent(agent);
                }
            }
        }
    }

    private final BroadcastReceiver
            mPermReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleUsbPermissionResult(intent);
        }
    };
}
