/*
 * Shows each device of a list as one check box whose state mirrors that device's group flag, and
 * writes a changed flag straight back. getView binds each row to m_devices by position. A check
 * change updates the device's ScannerParams, stores them through DeviceListSingleton, and then
 * tells the optional listener, passing true as the global-change flag.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

/**
 * Rows of the "Device Type settings" dialog of DeviceSettingsFragment: one check box per device of
 * the same scanner type. A checked device is in the group ("T" in the device manager list); the
 * group flag is its ScannerParams.bGroup and is stored in the device database at once.
 */
public class DeviceListAdapter extends ArrayAdapter<SioDevice> {

    public interface OnDataChangedListener {
        void onDeviceListChanged(String address, boolean bGlobalChanged);
    }

    SearchableList<SioDevice> m_devices;
    String m_strSelectedAddress;
    OnDataChangedListener m_listener = null;

    /**
     * Passes layout resource 0 to ArrayAdapter because getView builds its own rows and never
     * inflates one.
     */
    public DeviceListAdapter(Context context, SearchableList<SioDevice> devices, String selectedAddress) {
        super(context, 0, devices);
        m_devices = devices;
        m_strSelectedAddress = selectedAddress;
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        m_listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a CheckBox; anything else gets a fresh one.
        CheckBox box = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(getContext());
        final SioDevice device = m_devices.get(position);

        // The old listener is removed before setChecked; otherwise binding a recycled box would
        // fire the previous row's listener and write that device's group flag.
        box.setOnCheckedChangeListener(null);
        box.setText(String.format("%s\n%s", device.getDeviceName(), device.getDeviceAddr()));
        // The device whose address equals the selected address is drawn blue, every other one
        // black.
        box.setTextColor(device.getDeviceAddr().equals(m_strSelectedAddress) ? Color.BLUE : Color.BLACK);
        box.setChecked(device.getDeviceGroup());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SdmHandler.gLogger.putt("DeviceListAdapter.group[%s] = %B\n", device.getDeviceAddr(), isChecked);
                device.getScannerParams().bGroup = isChecked;
                DeviceListSingleton.getInstance().UpdateScannerParameters(device.getDeviceAddr(), device.getScannerParams());
                if (m_listener != null)
                    m_listener.onDeviceListChanged(device.getDeviceAddr(), true);
            }
        });
        return box;
    }
}
