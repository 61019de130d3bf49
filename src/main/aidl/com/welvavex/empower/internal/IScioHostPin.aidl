package com.welvavex.empower.internal;

import com.welvavex.empower.internal.IScioLevelListener;
import com.welvavex.empower.internal.RemoteCallResult;

/** A host pin of a registered SCIO configuration. */
interface IScioHostPin {
    void addLevelListener(IScioLevelListener listener, out RemoteCallResult res);
    void removeLevelListener(IScioLevelListener listener, out RemoteCallResult res);
    void close(out RemoteCallResult res);
    int getChannel(out RemoteCallResult res);
    boolean getLevel(out RemoteCallResult res);
    void setModeHiZ(out RemoteCallResult res);
    void setModeInput(String activeEdge, boolean polarity, boolean debounce, out RemoteCallResult res);
    void setModeOutput(boolean level, out RemoteCallResult res);
    void setOutputLevel(boolean level, out RemoteCallResult res);
    void setPpsEnable(boolean pulsePerSec, out RemoteCallResult res);
}
