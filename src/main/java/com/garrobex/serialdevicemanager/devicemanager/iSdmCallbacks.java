package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Callbacks the host app passes to SdmHandler.init.
 */
public interface iSdmCallbacks {
    void onConnectionStatus(String addressDevice, int state);

    void onReceiveData(String addressDevice, int dataType, int builtInType, int antenna, Object data);
}
