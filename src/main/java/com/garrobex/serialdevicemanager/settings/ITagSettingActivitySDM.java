/*
 * Shows one list choice for the iTag's button action, whose chosen index is stored straight into
 * the device's ScannerParams.stream_monitor_time and pushed back through DeviceListSingleton. The
 * result is set to OK with the device address as soon as the screen is created. If the address
 * matches no device, the screen shows no entries.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * iTag button action: what a press of the iTag's button does (DeviceHandler keeps the action in
 * the device's ScannerParams.stream_monitor_time): 0 post the device name, 1 post the time,
 * 2 scan with the other connected device, 3/4 scan with built-in reader 1/2. Extra: address.
 * The result always carries "device_address", which DeviceManagerActivity reads.
 */
public class ITagSettingActivitySDM extends BaseSettingsActivity {

    /**
     * Each label's index is the action code stored for the device, so the order must follow the
     * codes 0 to 4.
     */
    static final String[] ACTIONS = new String[] { "Post device name", "Post current time",
            "Scan with the other connected device", "Scan with built-in reader 1", "Scan with built-in reader 2" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so every way of leaving the screen returns OK with the address, whether
        // or not anything changed.
        Intent result = new Intent();
        result.putExtra(DeviceListActivity.extraDeviceAddress, getIntent().getStringExtra("address"));
        setResult(RESULT_OK, result);
    }

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new ITagFragment();
    }

    public static class ITagFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final String address = getActivity().getIntent().getStringExtra("address");
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            final SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
            // With no device for this address, an empty screen is shown and nothing can be
            // changed.
            if (device != null) {
                // The entry values are "0" to "4", matching each label's index.
                String[] values = new String[ACTIONS.length];
                for (int i = 0; i < values.length; i++)
                    values[i] = String.valueOf(i);
                ListPreference action = new ListPreference(getActivity());
                action.setPersistent(false);
                action.setTitle("Button action");
                action.setDialogTitle("Button action");
                action.setEntries(ACTIONS);
                action.setEntryValues(values);
                int current = device.getScannerParams().stream_monitor_time;
                // A stored code outside 0 to 4 leaves the list with no selection and no summary.
                if (current >= 0 && current < ACTIONS.length) {
                    action.setValue(values[current]);
                    action.setSummary(ACTIONS[current]);
                }
                action.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is always one of the entry values, so it parses to an index
                        // from 0 to 4.
                        int iAction = Integer.parseInt((String) newValue);
                        ScannerParams params = device.getScannerParams();
                        params.stream_monitor_time = iAction;
                        // The device's parameters, with the new code in place, are handed back to
                        // DeviceListSingleton for this address, so the change does not stay only
                        // on this screen.
                        DeviceListSingleton.getInstance().UpdateScannerParameters(address, params);
                        preference.setSummary(ACTIONS[iAction]);
                        SdmHandler.gLogger.putt("ITagSettingActivitySDM[%s] action=%d\n", address, iAction);
                        return true;
                    }
                });
                screen.addPreference(action);
            }
            setPreferenceScreen(screen);
        }
    }
}
