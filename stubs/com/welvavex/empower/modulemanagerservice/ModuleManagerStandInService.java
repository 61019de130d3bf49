// Stand-in for the device vendor's module manager system service (package
// com.welvavex.empower.modulemanagerservice, action com.welvavex.empower.modulemanager.ACTION_START_SERVICE)
// that the empower ModuleManager binds. It has BAY_COUNT module bays; the EM modules among the USB
// devices the UsbManager reports sit in them in order. It keeps each bay's state, owner, properties
// and SCIO configurations, lets an agent claim a module with its credentials XML (an empty one is
// refused), and calls the module, overcurrent, SCIO and power-extension listeners as states change.
package com.welvavex.empower.modulemanagerservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.serialdevicemanager.uartmsp.UartManagerStandInService;
import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.ScioConfiguration;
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

public class ModuleManagerStandInService extends Service {
    public static final int BAY_COUNT = 2;

    private final Object lock = new Object();
    private final Bay[] bays = new Bay[BAY_COUNT];
    private final List<IOvercurrentListener> overcurrentListeners = new ArrayList<>();
    private boolean globalOvercurrent = false;

    /** One module bay. */
    private class Bay {
        final int index;
        DetailedState state = DetailedState.OFF_VACANT;
        DetailedState prevState = DetailedState.UNKNOWN;
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        ErrorCode prevErrorCode = ErrorCode.NO_ERROR;
        String errorMsg = null;
        String prevErrorMsg = null;
        boolean userEnabled = true;
        boolean fakeAttached = false;
        boolean vbusOnSuspend = false;
        Agent agent = null;
        final HashMap<String, String> properties = new HashMap<>();
        final List<IModuleListener> listeners = new ArrayList<>();

        Bay(int index) {
            this.index = index;
        }

        UsbDevice device() {
            return moduleDevice(index);
        }

        ModuleStatus status() {
            UsbDevice device = device();
            UsbDevice[] devices = device != null ? new UsbDevice[] {device} : new UsbDevice[0];
            return new ModuleStatus(index, devices, state, prevState, errorCode, prevErrorCode,
                    errorMsg, prevErrorMsg, agent != null ? agent.owner : "", agent != null, state == DetailedState.ON);
        }

        /** The state the bay is in with nothing going on: vacant, idle, switched off or on. */
        DetailedState restingState() {
            if (device() == null && !fakeAttached)
                return DetailedState.OFF_VACANT;
            if (!userEnabled)
                return DetailedState.OFF_USER;
            return agent == null ? DetailedState.OFF_AGENTIDLE : DetailedState.ON;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (int i = 0; i < BAY_COUNT; i++)
            bays[i] = new Bay(i);
        for (Bay bay : bays)
            bay.state = bay.restingState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The module USB device in a bay, or null. */
    UsbDevice moduleDevice(int bayIndex) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return null;
        int n = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!UartManagerStandInService.isModule(device))
                continue;
            if (n++ == bayIndex)
                return device;
        }
        return null;
    }

    private Bay bay(int index, RemoteCallResult res) {
        if (index < 0 || index >= BAY_COUNT) {
            if (res != null)
                res.set(1, "Invalid bay index: " + index);
            return null;
        }
        return bays[index];
    }

    /** Moves a bay to a new state and tells its listeners (and its agent's power extension). */
    private void changeState(Bay bay, DetailedState newState, ErrorCode error, String message) {
        List<IModuleListener> listeners;
        IModulePowerExtension extension;
        DetailedState oldState;
        ModuleStatus status;
        synchronized (lock) {
            oldState = bay.state;
            if (oldState == newState && bay.errorCode == error)
                return;
            bay.prevState = oldState;
            bay.state = newState;
            bay.prevErrorCode = bay.errorCode;
            bay.prevErrorMsg = bay.errorMsg;
            bay.errorCode = error;
            bay.errorMsg = message;
            listeners = new ArrayList<>(bay.listeners);
            extension = bay.agent != null ? bay.agent.powerExtension : null;
            status = bay.status();
        }
        if (extension != null) {
            try {
                extension.stateChanging(oldState.name(), newState.name());
                if (newState == DetailedState.OFF_USER || newState == DetailedState.OFF_ERROR)
                    extension.prePowerOff();
                if (newState == DetailedState.ON)
                    extension.postPowerOn();
                extension.stateChanged(oldState.name(), newState.name());
            } catch (RemoteException e) {
                // the agent is gone
            }
        }
        for (IModuleListener listener : listeners) {
            try {
                listener.statusChanged(bay.index, status);
            } catch (RemoteException e) {
                synchronized (lock) {
                    bay.listeners.remove(listener);
                }
            }
        }
    }

    private void propertiesChanged(Bay bay) {
        List<IModuleListener> listeners;
        HashMap<String, String> copy;
        synchronized (lock) {
            listeners = new ArrayList<>(bay.listeners);
            copy = new HashMap<>(bay.properties);
        }
        for (IModuleListener listener : listeners) {
            try {
                listener.propertiesChanged(bay.index, new HashMapWrapper(copy));
            } catch (RemoteException e) {
                // listener gone
            }
        }
    }

    private static <T extends android.os.IInterface> boolean removeByBinder(List<T> list, T item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).asBinder() == item.asBinder()) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    private final IModuleManagerService.Stub binder = new IModuleManagerService.Stub() {
        @Override
        public int getModuleBayCount() {
            return BAY_COUNT;
        }

        @Override
        public int getModuleBayIndex(UsbDevice usbDevice) {
            for (int i = 0; i < BAY_COUNT; i++) {
                UsbDevice device = moduleDevice(i);
                if (device != null && usbDevice != null && device.getDeviceName().equals(usbDevice.getDeviceName()))
                    return i;
            }
            return -1;
        }

        @Override
        public void addModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return;
            synchronized (lock) {
                removeByBinder(bay.listeners, listener);
                bay.listeners.add(listener);
            }
            res.set(0, "");
        }

        @Override
        public void removeModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return;
            synchronized (lock) {
                removeByBinder(bay.listeners, listener);
            }
            res.set(0, "");
        }

        @Override
        public void addOvercurrentListener(IOvercurrentListener listener, RemoteCallResult res) {
            synchronized (lock) {
                removeByBinder(overcurrentListeners, listener);
                overcurrentListeners.add(listener);
            }
            res.set(0, "");
        }

        @Override
        public void removeOvercurrentListener(IOvercurrentListener listener, RemoteCallResult res) {
            synchronized (lock) {
                removeByBinder(overcurrentListeners, listener);
            }
            res.set(0, "");
        }

        @Override
        public IAgentAdapter claimModule(IBinder claimToken, int bayIndex, String credentialsXml,
                                         IModulePowerExtension powerExtension, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return null;
            Agent agent;
            synchronized (lock) {
                if (bay.device() == null && !bay.fakeAttached) {
                    res.set(ErrorCode.AGENT_UNAVAILABLE.getIntValue(), "No module in bay " + bayIndex);
                    return null;
                }
                if (credentialsXml == null || credentialsXml.trim().isEmpty()) {
                    res.set(ErrorCode.AUTHORIZATION_FAILED.getIntValue(), "No credentials for bay " + bayIndex);
                    return null;
                }
                if (bay.agent != null && bay.agent.claimToken != claimToken) {
                    res.set(ErrorCode.UNSPECIFIED_ERROR.getIntValue(), "Bay " + bayIndex + " is claimed by " + bay.agent.owner);
                    return null;
                }
                if (bay.agent == null)
                    bay.agent = new Agent(bay, claimToken, ownerOf(credentialsXml));
                bay.agent.powerExtension = powerExtension;
                agent = bay.agent;
            }
            changeState(bay, bay.restingState(), ErrorCode.NO_ERROR, null);
            res.set(0, "");
            return agent;
        }

        @Override
        public HashMapWrapper getModuleProperties(int bayIndex, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return null;
            synchronized (lock) {
                res.set(0, "");
                return new HashMapWrapper(new HashMap<>(bay.properties));
            }
        }

        @Override
        public ModuleStatus getModuleStatus(int bayIndex, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return null;
            synchronized (lock) {
                res.set(0, "");
                return bay.status();
            }
        }

        @Override
        public boolean getOvercurrentStatus(RemoteCallResult res) {
            res.set(0, "");
            return globalOvercurrent;
        }

        @Override
        public boolean isPpsAvailable(int bayIndex, RemoteCallResult res) {
            if (bay(bayIndex, res) == null) return false;
            res.set(0, "");
            return false;
        }

        @Override
        public void notifyUserEnable(int bayIndex, boolean userEnable, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return;
            synchronized (lock) {
                bay.userEnabled = userEnable;
            }
            changeState(bay, bay.restingState(), bay.errorCode, bay.errorMsg);
            res.set(0, "");
        }

        @Override
        public boolean setFakeOvercurrentStatus(boolean overcurrent, RemoteCallResult res) {
            boolean previous;
            List<IOvercurrentListener> listeners;
            synchronized (lock) {
                previous = globalOvercurrent;
                globalOvercurrent = overcurrent;
                listeners = new ArrayList<>(overcurrentListeners);
            }
            if (previous != overcurrent) {
                for (IOvercurrentListener listener : listeners) {
                    try {
                        listener.globalOcChanged(overcurrent);
                    } catch (RemoteException e) {
                        synchronized (lock) {
                            overcurrentListeners.remove(listener);
                        }
                    }
                }
            }
            res.set(0, "");
            return previous;
        }

        @Override
        public boolean setFakePortAttachedStatus(int bayIndex, boolean attached, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return false;
            boolean previous;
            synchronized (lock) {
                previous = bay.fakeAttached;
                bay.fakeAttached = attached;
                if (!attached && bay.device() == null)
                    bay.agent = null;
            }
            changeState(bay, bay.restingState(), ErrorCode.NO_ERROR, null);
            res.set(0, "");
            return previous;
        }

        @Override
        public boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, RemoteCallResult res) {
            Bay bay = bay(bayIndex, res);
            if (bay == null) return false;
            boolean previous = bay.errorCode == ErrorCode.MODULE_OVERCURRENT_CONDITION;
            if (overcurrent)
                changeState(bay, DetailedState.OFF_ERROR, ErrorCode.MODULE_OVERCURRENT_CONDITION, "Module overcurrent");
            else
                changeState(bay, bay.restingState(), ErrorCode.NO_ERROR, null);
            res.set(0, "");
            return previous;
        }
    };

    /** The owner named in the credentials (attribute owner="..."), else "agent". */
    static String ownerOf(String credentialsXml) {
        int i = credentialsXml.indexOf("owner=\"");
        if (i < 0)
            return "agent";
        int end = credentialsXml.indexOf('"', i + 7);
        return end < 0 ? "agent" : credentialsXml.substring(i + 7, end);
    }

    /** The claim of one bay, handed to its agent. */
    private class Agent extends IAgentAdapter.Stub {
        final Bay bay;
        final IBinder claimToken;
        final String owner;
        IModulePowerExtension powerExtension;
        boolean released = false;
        final List<IScioConfigurationListener> configListeners = new ArrayList<>();
        final List<HostPin> pins = new ArrayList<>();

        Agent(Bay bay, IBinder claimToken, String owner) {
            this.bay = bay;
            this.claimToken = claimToken;
            this.owner = owner;
        }

        private boolean check(RemoteCallResult res) {
            if (released) {
                res.set(ErrorCode.AGENT_RELEASED.getIntValue(), "Agent released");
                return false;
            }
            res.set(0, "");
            return true;
        }

        @Override
        public void addScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                removeByBinder(configListeners, listener);
                configListeners.add(listener);
            }
        }

        @Override
        public void removeScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                removeByBinder(configListeners, listener);
            }
        }

        @Override
        public void clearProperties(RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                bay.properties.clear();
            }
            propertiesChanged(bay);
        }

        @Override
        public ScioConfiguration[] getScioConfigurations(int filter, RemoteCallResult res) {
            if (!check(res)) return null;
            synchronized (lock) {
                ArrayList<ScioConfiguration> list = new ArrayList<>();
                for (HostPin pin : pins)
                    if (filter < 0 || pin.config.getChannel() == filter)
                        list.add(pin.config);
                return list.toArray(new ScioConfiguration[0]);
            }
        }

        @Override
        public ModuleStatus getStatus(RemoteCallResult res) {
            if (!check(res)) return null;
            synchronized (lock) {
                return bay.status();
            }
        }

        @Override
        public void notifyAgentEnable(boolean onOff, RemoteCallResult res) {
            if (!check(res)) return;
            changeState(bay, onOff ? bay.restingState() : DetailedState.OFF_AGENTIDLE, ErrorCode.NO_ERROR, null);
        }

        @Override
        public void notifyUnrecoverableError(String errorCodeName, String message, RemoteCallResult res) {
            if (!check(res)) return;
            ErrorCode code;
            try {
                code = ErrorCode.valueOf(errorCodeName);
            } catch (IllegalArgumentException e) {
                res.set(1, "Unknown error code: " + errorCodeName);
                return;
            }
            changeState(bay, DetailedState.OFF_ERROR, code, message);
        }

        @Override
        public IScioHostPin registerScioConfiguration(IBinder clientEndpoint, ScioConfiguration config, RemoteCallResult res) {
            if (!check(res)) return null;
            HostPin pin = new HostPin(config);
            List<IScioConfigurationListener> listeners;
            synchronized (lock) {
                pins.add(pin);
                listeners = new ArrayList<>(configListeners);
            }
            for (IScioConfigurationListener listener : listeners) {
                try {
                    listener.configurationRegistered(config);
                } catch (RemoteException e) {
                    // listener gone
                }
            }
            return pin;
        }

        @Override
        public void release(RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                released = true;
                if (bay.agent == this)
                    bay.agent = null;
                configListeners.clear();
            }
            changeState(bay, bay.restingState(), ErrorCode.AGENT_RELEASED, null);
        }

        @Override
        public void setAirplaneModeSupport(boolean enable, RemoteCallResult res) {
            check(res);
        }

        @Override
        public void setProperties(HashMapWrapper properties, RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                bay.properties.putAll(properties.getHashMap());
            }
            propertiesChanged(bay);
        }

        @Override
        public void setVbusOnSuspend(boolean enable, RemoteCallResult res) {
            if (!check(res)) return;
            synchronized (lock) {
                bay.vbusOnSuspend = enable;
            }
        }

        /** A host pin of one registered SCIO configuration; its level follows setOutputLevel. */
        private class HostPin extends IScioHostPin.Stub {
            final ScioConfiguration config;
            final List<IScioLevelListener> levelListeners = new ArrayList<>();
            boolean level = false;
            boolean closed = false;

            HostPin(ScioConfiguration config) {
                this.config = config;
            }

            private boolean ok(RemoteCallResult res) {
                if (closed || released) {
                    res.set(1, "Host pin closed");
                    return false;
                }
                res.set(0, "");
                return true;
            }

            @Override
            public void addLevelListener(IScioLevelListener listener, RemoteCallResult res) {
                if (!ok(res)) return;
                synchronized (lock) {
                    removeByBinder(levelListeners, listener);
                    levelListeners.add(listener);
                }
            }

            @Override
            public void removeLevelListener(IScioLevelListener listener, RemoteCallResult res) {
                if (!ok(res)) return;
                synchronized (lock) {
                    removeByBinder(levelListeners, listener);
                }
            }

            @Override
            public void close(RemoteCallResult res) {
                if (!ok(res)) return;
                List<IScioConfigurationListener> listeners;
                synchronized (lock) {
                    closed = true;
                    pins.remove(this);
                    listeners = new ArrayList<>(configListeners);
                }
                for (IScioConfigurationListener listener : listeners) {
                    try {
                        listener.configurationDeregistered(config);
                    } catch (RemoteException e) {
                        // listener gone
                    }
                }
            }

            @Override
            public int getChannel(RemoteCallResult res) {
                ok(res);
                return config.getChannel();
            }

            @Override
            public boolean getLevel(RemoteCallResult res) {
                ok(res);
                return level;
            }

            @Override public void setModeHiZ(RemoteCallResult res) { ok(res); }
            @Override public void setModeInput(String activeEdge, boolean polarity, boolean debounce, RemoteCallResult res) { ok(res); }
            @Override public void setModeOutput(boolean lvl, RemoteCallResult res) { setOutputLevel(lvl, res); }
            @Override public void setPpsEnable(boolean pulsePerSec, RemoteCallResult res) { ok(res); }

            @Override
            public void setOutputLevel(boolean lvl, RemoteCallResult res) {
                if (!ok(res)) return;
                List<IScioLevelListener> listeners;
                synchronized (lock) {
                    if (level == lvl) return;
                    level = lvl;
                    listeners = new ArrayList<>(levelListeners);
                }
                for (IScioLevelListener listener : listeners) {
                    try {
                        listener.levelChanged(config.getChannel(), lvl);
                    } catch (RemoteException e) {
                        // listener gone
                    }
                }
            }
        }
    }
}
