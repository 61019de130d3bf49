/*
 * Offers two actions for an RS4 reader: one reads the contactless configuration from the device
 * and the other sends it. Both look up the current DeviceHandler through SdmSingleton at click
 * time. Both pass on the deviceAddress extra of the launching intent.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import lib.rs4.config.Logger2;

/**
 * RS4 contactless configuration: reads the configuration from the reader and sends it back
 * (DeviceHandler.startRS4ContactlessConfigReading / startRS4ContactlessConfig). Extra:
 * deviceAddress.
 */
public class RS4ContactlessConfigSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new Rs4ConfigFragment();
    }

    public static class Rs4ConfigFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The address is read once, when the fragment is created, and both click handlers
            // capture it. If the intent has no such extra, null is passed on.
            final String address = getActivity().getIntent().getStringExtra("deviceAddress");
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            Preference read = new Preference(getActivity());
            read.setTitle("Read configuration from the reader");
            read.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DeviceHandler handler = SdmSingleton.getInstance().getDeviceHandler();
                    // With no handler the click does nothing, but it is still reported as handled.
                    if (handler != null)
                        handler.startRS4ContactlessConfigReading(address);
                    return true;
                }
            });
            screen.addPreference(read);

            Preference write = new Preference(getActivity());
            write.setTitle("Send configuration to the reader");
            write.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DeviceHandler handler = SdmSingleton.getInstance().getDeviceHandler();
                    if (handler != null) {
                        // A new Logger2 is created for each send.
                        handler.startRS4ContactlessConfig(address, new Logger2());
                        // The toast appears right after the call returns, and only when a handler
                        // was found. A click without a handler shows nothing.
                        Toast.makeText(getActivity(), "Configuration sent", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            screen.addPreference(write);
            setPreferenceScreen(screen);
        }
    }
}
