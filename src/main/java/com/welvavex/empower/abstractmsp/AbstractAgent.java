package com.welvavex.empower.abstractmsp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvavex.empower.AgentAdapter;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;
import com.welvavex.empower.ModulePowerExtension;
import com.welvavex.empower.ModuleStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base for an application agent bound to one module bay. mUsbDeviceLock may be held while taking
 * mGeneralLock; this class never takes them in the reverse order.
 */
public abstract class AbstractAgent {
    private static final String TAG = "AbstractAgent";
    private final Context mContext;
    private final AgentPowerExtension mPowerExt = new AgentPowerExtension();
    private final Object mGeneralLock = new Object();
    private final Object mUsbDeviceLock = new Object();

    private ModuleManager mModuleMgr;
    private UsbDevice mUsbDevice;
    private AgentAdapter mAgentAdapter;
    private boolean mUsbDeviceValid = false;
    private boolean mShutdown = false;

    /**
     * Blocks construction without a Context; every agent needs one.
     */
    @SuppressWarnings("unused")
    private AbstractAgent(){
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a new instance of AbstractAgent
     *
     * @param context
     *            the application context
     */
    public AbstractAgent(@NonNull final Context context) {
        Preconditions.requireNonNull(context, "context is null!");
        mContext = context;
    }


    /**
     * Get the credentials XML for the module
     *
     * @param moduleDevice
     *            the module device
     * @return the credentials XML
     * @throws IOException
     *             if the credentials file could not be accessed
     */
    public abstract String getCredentialsXml(@NonNull final UsbDevice moduleDevice) throws IOException;

    /**
     * Called when the module is successfully powered on.
     */
    protected void onModulePoweredOn() {
    }

    /**
     * Called when the module is about the be powered off.
     */
    protected void onModulePoweringOff() {
    }

    /**
     * Called when the agent is first notified that the detailed state of the module is changing
     *
     * @param prevState the original state of the module
     * @param newState the new state the module is changing to
     */
    protected void onModuleStateChanging(ModuleStatus.DetailedState prevState, ModuleStatus.DetailedState newState) {
    }

    /**
     * Called when the detailed state of the module actually changes
     *
     * @param prevState the original state of the module
     * @param newState the new state the module is changing to
     */
    protected void onModuleStateChanged(ModuleStatus.DetailedState prevState, ModuleStatus.DetailedState newState) {
    }

    /**
     * Called when the associated usb device has been claimed and has been granted permission.
     *
     * @param device
     *            the usb device
     * @return true if the usb device is ready to use. false if the associated usb device should be rejected/ignored
     */
    protected boolean onUsbDeviceValid(@NonNull final UsbDevice device) {
        return true;
    }

    /**
     * Called when the module is being powered down
     *
     * @param device
     *            the usb device
     */
    protected void onUsbDeviceInvalid(@NonNull final UsbDevice device) {
    }

    /**
     * Called when the Agent is being shut down by the {@link AbstractManagerService}
     */
    protected void onShutdown() {
    }

    /** @param usbDeviceValid the validity */
    private void setUsbDeviceValid(final boolean usbDeviceValid) {
        // Writes and notifies under the same lock, so a thread in waitForValidUsbDevice cannot
        // miss the change between its check and its wait.
        synchronized (mUsbDeviceLock) {
            mUsbDeviceValid = usbDeviceValid;
            mUsbDeviceLock.notifyAll();
        }
    }

    /**
     * Blocks until the associated module's USB Device becomes available (or the specified timeout expires)
     *
     * @param timeoutMillis the maximum time to wait for the USB Device to become available (0 = no timeout)
     * @return true if the USB Device became available within the specified timeout period
     */
    private boolean waitForValidUsbDevice(final long timeoutMillis) throws InterruptedException {
        Log.d(TAG, "waitForValidUsbDevice()");
        // Negative timeouts are rejected. Zero is the no-timeout case, not an immediate return.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException();
        }

        // Start time for the deadline. Each wake recomputes what is left, so spurious or unrelated
        // wakes do not extend it. Example: with a timeout of 500 ms and a wake after 200 ms, it
        // waits again for 300 ms.
        final long now = System.currentTimeMillis();
        synchronized (mUsbDeviceLock) {
            while (!mUsbDeviceValid) {
                // Shutdown ends the wait with false even without a device; shutdown() notifies to
                // trigger this.
                if (mShutdown) {
                    return false;
                } else if (0 != timeoutMillis) {
                    final long delta = System.currentTimeMillis() - now;
                    if (delta >= timeoutMillis) {
                        Log.d(TAG, "waitForValidUsbDevice() - Timed out!");
                        return false;
                    }
                    mUsbDeviceLock.wait(timeoutMillis - delta);
                } else {
                    // Zero waits until the device becomes valid or the agent shuts down.
                    mUsbDeviceLock.wait(0);
                }
            }
        }

        Log.d(TAG, "waitForValidUsbDevice() - Success! USB device is now valid");
        return true;
    }

    /**
     * Gets the {@link AgentAdapter}.
     *
     * @return the agent adapter
     */
    public final AgentAdapter getAgentAdapter() {
        synchronized (mGeneralLock) {
            return mAgentAdapter;
        }
    }

    /**
     * @return the application context
     */
    @NonNull
    public final Context getContext() {
        return mContext;
    }

    /** @return the module bay to which the associated module is connected */
    public final int getModuleBayIndex() {
        return getAgentAdapter().getModuleBayIndex();
    }

    /**
     * @return the ModuleManager connection
     */
    @Nullable
    public final ModuleManager getModuleManager() {
        synchronized (mGeneralLock) {
            return mModuleMgr;
        }
    }

    /**
     * Get the associated usb device. Note that this can change throughout the lifetime of an Agent.
     *
     * @return the usb device
     */
    @NonNull
    public final UsbDevice getUsbDevice() {
        synchronized (mUsbDeviceLock) {
            return mUsbDevice;
        }
    }

    /** @return true if the associated module's USB Device is available */
    public boolean isUsbDeviceValid() {
        synchronized (mUsbDeviceLock) {
            return mUsbDeviceValid;
        }
    }

    /**
     * Powers up the module if it is currently in OFF_AGENTIDLE
     *
     * @param timeoutMillis the maximum time to wait for the USB Device to become available (0 = no timeout)
     * @return true if the module is on, or power on was initiated and the module's USB Device became valid
     */
    public boolean powerUpFromAgentIdleIfNeeded(final long timeoutMillis) throws InterruptedException {
        try {
            final AgentAdapter adapter = getAgentAdapter();
            if (null == adapter) {
                return false;
            }
            final ModuleStatus status = adapter.getStatus();
            final ModuleStatus.DetailedState state = status.getDetailedState();
            // Only OFF_AGENTIDLE triggers a power-on request and a wait. ON and ON_SUSPEND count
            // as already usable. Any other state returns false without waiting.
            if (state == ModuleStatus.DetailedState.OFF_AGENTIDLE) {
                adapter.notifyAgentEnable(true);
                return waitForValidUsbDevice(timeoutMillis);
            } else {
                return (state == ModuleStatus.DetailedState.ON) || (state == ModuleStatus.DetailedState.ON_SUSPEND);
            }
        } catch (final ModuleManagerException mme) {
            Log.w(TAG, "Exception encountered while waking module", mme);
            return false;
        }
    }

    /**
     * Reads a file from the assets folder as a string
     *
     * @param assetFileName
     *            the name of the asset file
     * @return the contents of the asset file
     * @throws IOException
     *             if an error occurs
     */
    public String readAssetsFile(@NonNull final String assetFileName) throws IOException {
        Preconditions.requireNonNull(assetFileName, "assetFileName is null!");

        final InputStream input = mContext.getAssets().open(assetFileName);
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            final StringBuilder builder = new StringBuilder();
            // Each line is re-terminated with '\n', so a non-empty result always ends with a newline
            // and CR LF endings come back as LF.
            String line = reader.readLine();
            while (null != line) {
                builder.append(line);
                builder.append('\n');
                line = reader.readLine();
            }
            return builder.toString();
        } finally {
            input.close();
        }
    }

    /**
     * Set the ModuleManager instance. This method is intended for subclasses to override and perform additional set up.
     *
     * @param instance
     *            the instance
     */
    @CallSuper
    public void setModuleManager(final ModuleManager instance) {
        synchronized (mGeneralLock) {
            mModuleMgr = instance;
        }
    }

    /**
     * Set the new usb device associated with this agent and notify the client.
     *
     * @param newDevice
     *            the new usb device
     * @return if the new usb device was accepted
     */
    public final boolean setNewUsbDevice(@NonNull final UsbDevice newDevice) {
        Preconditions.requireNonNull(newDevice);

        // Held for the whole claim, so two devices arriving together cannot interleave.
        // getModuleManager takes mGeneralLock inside this one.
        synchronized (mUsbDeviceLock) {
            final ModuleManager moduleMgr = getModuleManager();
            // No claim is possible without a ModuleManager, so the device is refused and the
            // caller treats the agent as rejected.
            if (null == moduleMgr) {
                return false;
            }

            final String credentialsXml;
            try {
                credentialsXml = getCredentialsXml(newDevice);
            } catch (final IOException iol) {
                Log.e(TAG, "Failed to access module credentials!", iol);
                return false;
            }

            AgentAdapter adapter;
            try {
                final int bayIndex = moduleMgr.getModuleBayIndex(newDevice);
                // A negative bay index means the device is not in a module bay; it is refused
                // before any claim.
                if (bayIndex < 0) {
                    Log.d(TAG, "USB device " + VidPid.stringifyVidPid(newDevice) + " is not in a module bay. Ignoring...");
                    return false;
                }

                // mPowerExt is registered with the claim, so power and state callbacks for this
                // module arrive through AgentPowerExtension.
                adapter = moduleMgr.claimModule(bayIndex, credentialsXml, mPowerExt);
                if (null == adapter) {
                    Log.e(TAG, "Failed to claim module! " + VidPid.stringifyVidPid(newDevice));
                    return false;
                }
            } catch (final ModuleManagerException mme) {
                Log.e(TAG, "Failed to claim module", mme);
                return false;
            }

            synchronized (mGeneralLock) {
                mAgentAdapter = adapter;
            }

            // Valid stays false here until the subclass decides. Waiters are woken only by the final
            // setUsbDeviceValid, once the subclass has decided.
            mUsbDevice = newDevice;
            mUsbDeviceValid = false;
        }

        // The subclass hook runs outside mUsbDeviceLock, so other threads reading the device are
        // not blocked during it. Returning false leaves the device marked invalid.
        final boolean valid = onUsbDeviceValid(newDevice);

        setUsbDeviceValid(valid);

        return valid;
    }

    /** Called to shutdown the Agent */
    void shutdown() {
        // The subclass hook runs before waiters are released, while the adapter is still held.
        onShutdown();

        synchronized (mUsbDeviceLock) {
            // Makes any current or later waitForValidUsbDevice call return false.
            mShutdown = true;
            mUsbDeviceLock.notifyAll();
        }

        try {
            // Release failures are ignored. The reference is cleared only after a successful
            // release.
            final AgentAdapter adapter = getAgentAdapter();
            if (null != adapter) {
                adapter.release();
                synchronized (mGeneralLock) {
                    if (mAgentAdapter == adapter) {
                        mAgentAdapter = null;
                    }
                }
            }
        } catch (ModuleManagerException mme) {
            // Do nothing -- Ignore
        }
    }

    /**
     * Receives the power and state callbacks for the claimed module and forwards them to the
     * agent's hooks.
     */
    private class AgentPowerExtension implements ModulePowerExtension {
        @Override
        public void poweredOn() {
            onModulePoweredOn();
        }

        @Override
        public void poweringOff() {
            // The subclass hook runs first, then the device is marked invalid, then
            // onUsbDeviceInvalid is sent to the main thread.
            AbstractAgent.this.onModulePoweringOff();
            setUsbDeviceValid(false);

            // Runs inline when already on the main thread, otherwise later. getUsbDevice() is read
            // when it runs, not now.
            AbstractManagerService.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AbstractAgent.this.onUsbDeviceInvalid(getUsbDevice());
                }
            });
        }

        @Override
        public void stateChanging(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState) {
            AbstractAgent.this.onModuleStateChanging(oldState, newState);
        }

        @Override
        public void stateChanged(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState) {
            AbstractAgent.this.onModuleStateChanged(oldState, newState);
        }
    }
}
