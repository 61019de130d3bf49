package com.welvavex.empower;

/**
 * Told when the ModuleManager instance acquired by acquireInstance() is connected to the module
 * manager service, and when it loses that connection.
 */
public interface ModuleManagerStatusCallback {
    void onModuleManagerConnected(ModuleManager moduleManager);

    void onModuleManagerDisconnected();
}
