/*
 * On a long press, finds the device by the row's address and shows a confirmation dialog whose
 * checkbox chooses whether removal also reaches the device database. OK hands the choice to a
 * RemoveConfirmListener; No only logs the declined message.
 */
package com.garrobex.serialdevicemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * long click listener with attached device adapter and view holder used later
 */
class DeviceLongClickListener implements View.OnLongClickListener {

    final DeviceAdapter adapter;
    final DeviceAdapter.DeviceViewHolder holder;

    DeviceLongClickListener(DeviceAdapter adapter, DeviceAdapter.DeviceViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        String devAddr = this.holder.addressView.getText().toString();
        SioDevice device = this.adapter.devices.get(devAddr);
        // A row whose address matches no listed device shows no dialog.
        if (device == null)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);

        LayoutInflater inflater = LayoutInflater.from(this.adapter.activity);
        View view = inflater.inflate(R.layout.remove_device, null);
        builder.setView(view);
        CheckBox box = view.findViewById(R.id.chb_remove_from_db);
        box.setText("Also remove from device database");
        // Checked by default, so confirming without touching it also removes the device from the
        // database.
        box.setChecked(true);

        builder.setTitle(R.string.remove_from_active_list_sdm);
        final String message = String.format("Remove this device\n" + "%s[%s] ?", device.getDeviceName(), devAddr);
        builder.setMessage(message);
        // The listener keeps this object, the checkbox and the device, since the checkbox is read
        // only when OK is pressed.
        builder.setPositiveButton(android.R.string.ok, new RemoveConfirmListener(this, box, message, device));
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceAdapter. %s = %B\n", new Object[]{message, false});
            }
        });
        builder.show();
        // Returns false in every case, so the long press is not reported as consumed.
        return false;
    }
}
