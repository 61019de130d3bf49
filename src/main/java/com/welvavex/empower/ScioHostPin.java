package com.welvavex.empower;

import android.os.Handler;

/**
 * A host pin of a registered SCIO configuration (ModuleManager.AgentAdapter.registerScioConfiguration).
 */
public interface ScioHostPin {
    void addLevelListener(ScioLevelListener listener, Handler cbHandler) throws ModuleManagerException;

    void removeLevelListener(ScioLevelListener listener) throws ModuleManagerException;

    void close() throws ModuleManagerException;

    int getChannel() throws ModuleManagerException;

    boolean getLevel() throws ModuleManagerException;

    void setModeHiZ() throws ModuleManagerException;

    void setModeInput(String activeEdge, boolean polarity, boolean debounce) throws ModuleManagerException;

    void setModeOutput(boolean level) throws ModuleManagerException;

    void setOutputLevel(boolean level) throws ModuleManagerException;

    void setPpsEnable(boolean pulsePerSec) throws ModuleManagerException;
}
