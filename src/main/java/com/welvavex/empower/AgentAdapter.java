package com.welvavex.empower;

import android.os.Handler;

import java.util.HashMap;

/**
 * A module claimed through ModuleManager.claimModule(), as its agent uses it.
 */
public interface AgentAdapter {
    void addScioConfigurationListener(ScioConfigurationListener listener, Handler cbHandler) throws ModuleManagerException;

    void removeScioConfigurationListener(ScioConfigurationListener listener) throws ModuleManagerException;

    void clearProperties() throws ModuleManagerException;

    int getModuleBayIndex();

    ScioConfiguration[] getScioConfigurations(int filter) throws ModuleManagerException;

    ModuleStatus getStatus() throws ModuleManagerException;

    void notifyAgentEnable(boolean onOff) throws ModuleManagerException;

    void notifyUnrecoverableError(ModuleStatus.ErrorCode errCode, String message) throws ModuleManagerException;

    ScioHostPin registerScioConfiguration(ScioConfiguration config) throws ModuleManagerException;

    void release() throws ModuleManagerException;

    void setAirplaneModeSupport(boolean enable) throws ModuleManagerException;

    void setProperties(HashMap<String, String> properties) throws ModuleManagerException;

    void setVbusOnSuspend(boolean enableVBUS) throws ModuleManagerException;
}
