package com.welvavex.empower.internal;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ScioConfiguration;
import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IScioConfigurationListener;
import com.welvavex.empower.internal.IScioHostPin;
import com.welvavex.empower.internal.RemoteCallResult;

/** A claimed module, as its agent sees it. */
interface IAgentAdapter {
    void addScioConfigurationListener(IScioConfigurationListener listener, out RemoteCallResult res);
    void removeScioConfigurationListener(IScioConfigurationListener listener, out RemoteCallResult res);
    void clearProperties(out RemoteCallResult res);
    ScioConfiguration[] getScioConfigurations(int filter, out RemoteCallResult res);
    ModuleStatus getStatus(out RemoteCallResult res);
    void notifyAgentEnable(boolean onOff, out RemoteCallResult res);
    void notifyUnrecoverableError(String errorCodeName, String message, out RemoteCallResult res);
    IScioHostPin registerScioConfiguration(IBinder clientEndpoint, in ScioConfiguration config, out RemoteCallResult res);
    void release(out RemoteCallResult res);
    void setAirplaneModeSupport(boolean enable, out RemoteCallResult res);
    void setProperties(in HashMapWrapper properties, out RemoteCallResult res);
    void setVbusOnSuspend(boolean enable, out RemoteCallResult res);
}
