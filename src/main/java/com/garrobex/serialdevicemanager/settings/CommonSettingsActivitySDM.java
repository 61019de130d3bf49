package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

/**
 * The device manager's common scanner settings (menu "common options"); DeviceManagerActivity
 * reads the saved values back when this screen returns.
 */
public class CommonSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new CommonSettingsFragment();
    }
}
