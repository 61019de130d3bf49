package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Holds the one SdmHandler of the process. SdmHandler.deinit clears it, so the next getInstance
 * starts a fresh handler.
 */
public class SdmSingleton {

    private static SdmHandler mInstance = null;

    public static synchronized SdmHandler getInstance() {
        if (mInstance == null) {
            mInstance = new SdmHandler();
        }
        return mInstance;
    }

    public static synchronized void clear() {
        mInstance = null;
    }
}
