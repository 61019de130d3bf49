package com.welvavex.empower.internal;

import android.hardware.usb.UsbDevice;
import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IAgentAdapter;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IModulePowerExtension;
import com.welvavex.empower.internal.IOvercurrentListener;
import com.welvavex.empower.internal.RemoteCallResult;

/** The module manager service: module bays, module status and properties, claiming a module. */
interface IModuleManagerService {
    int getModuleBayCount();
    int getModuleBayIndex(in UsbDevice usbDevice);
    void addModuleListener(int bayIndex, IModuleListener listener, out RemoteCallResult res);
    void removeModuleListener(int bayIndex, IModuleListener listener, out RemoteCallResult res);
    void addOvercurrentListener(IOvercurrentListener listener, out RemoteCallResult res);
    void removeOvercurrentListener(IOvercurrentListener listener, out RemoteCallResult res);
    IAgentAdapter claimModule(IBinder claimToken, int bayIndex, String credentialsXml,
            IModulePowerExtension powerExtension, out RemoteCallResult res);
    HashMapWrapper getModuleProperties(int bayIndex, out RemoteCallResult res);
    ModuleStatus getModuleStatus(int bayIndex, out RemoteCallResult res);
    boolean getOvercurrentStatus(out RemoteCallResult res);
    boolean isPpsAvailable(int bayIndex, out RemoteCallResult res);
    void notifyUserEnable(int bayIndex, boolean userEnable, out RemoteCallResult res);
    boolean setFakeOvercurrentStatus(boolean overcurrent, out RemoteCallResult res);
    boolean setFakePortAttachedStatus(int bayIndex, boolean attached, out RemoteCallResult res);
    boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, out RemoteCallResult res);
}
