/*
 * Deferred step of device removal: logs, then reaches the adapter's action listener through the
 * confirming listener and deletes that device by address, passing whether to also remove it from
 * the database.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

class DeleteDeviceRunnable implements Runnable {

    final RemoveConfirmListener confirmListener;
    final boolean removeFromDb;

    DeleteDeviceRunnable(RemoveConfirmListener confirmListener, boolean removeFromDb) {
        this.confirmListener = confirmListener;
        this.removeFromDb = removeFromDb;
    }

    @Override
    public void run() {
        SdmHandler.gLogger.putt("DeviceAdapter.postDelayed[200].deleteDevice \n");
        RemoveConfirmListener l = this.confirmListener;
        l.longClickListener.adapter.listener.deleteDevice(l.device.getDeviceAddr(), this.removeFromDb);
    }
}
