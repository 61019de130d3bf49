package com.welvavex.empower;

/**
 * Power events of a claimed module, given to ModuleManager.claimModule().
 */
public interface ModulePowerExtension {
    void poweredOn();

    void poweringOff();

    void stateChanged(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState);

    void stateChanging(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState);
}
