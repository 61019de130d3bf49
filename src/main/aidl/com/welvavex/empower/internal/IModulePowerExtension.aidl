package com.welvavex.empower.internal;

/** Power events of a claimed module; state names are ModuleStatus.DetailedState names. */
interface IModulePowerExtension {
    void postPowerOn();
    void prePowerOff();
    void stateChanged(String oldState, String newState);
    void stateChanging(String oldState, String newState);
}
