package com.garrobex.serialdevicemanager.devicemanager;

/**
 * MGAP variable push from a scanner to the host app.
 */
public interface iOurCallback {
    void MgapPushVariable(String dataLabel, String dataValue, String dataDescr);
}
