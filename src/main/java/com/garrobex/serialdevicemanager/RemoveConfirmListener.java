/*
 * Handles OK in the removal dialog: reads the checkbox, logs the choice and schedules a
 * DeleteDeviceRunnable on the main looper.
 */
package com.garrobex.serialdevicemanager;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

class RemoveConfirmListener implements DialogInterface.OnClickListener {

    final DeviceLongClickListener longClickListener;
    final CheckBox box;
    final String message;
    final SioDevice device;

    RemoveConfirmListener(DeviceLongClickListener longClickListener, CheckBox box, String message, SioDevice device) {
        this.longClickListener = longClickListener;
        this.box = box;
        this.message = message;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read at click time, so the box state at confirmation is what counts.
        final boolean removeFromDb = this.box.isChecked();
        SdmHandler.gLogger.putt("DeviceAdapter. %s = %B  RemoveFromDB=%B\n", new Object[]{this.message, true, removeFromDb});
        int delay = 1;
        int state = this.device.getDeviceState();
        // A device in state 3 or 2 is first told to disconnect, and the delete is then delayed 200
        // ms instead of 1 ms, so the disconnect request goes out first.
        if (state == 3 || state == 2) {
            this.longClickListener.adapter.listener.setConnection(this.device.getDeviceAddr(), 0);
            delay = 200;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new DeleteDeviceRunnable(this, removeFromDb), delay);
    }
}
