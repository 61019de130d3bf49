/*
 * Loads the shared NF4 credentials profile and shows one check box per credential type, checked
 * when its value is 1. Each toggle writes the new value into that entry and saves the whole
 * profile straight away. Leaving by the back arrow or the back key returns RESULT_OK.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;

/**
 * NF4 contactless configuration: the LF/HF card types the reader searches for, one check box per
 * type of the NF4 credentials profile (value 1 = enabled), saved in that profile; the reader gets
 * them with the settings DeviceSettingsFragment pushes when this screen closes. Extra:
 * deviceAddress.
 */
public class NF4ContactlessConfigSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new ContactlessConfigFragment();
    }

    @Override
    public void handleBack() {
        // An OK result tells the caller the contactless settings may have changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key is routed through handleBack so that it returns the same OK result as the
        // toolbar arrow.
        handleBack();
    }

    public static class ContactlessConfigFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            final CryptoUtil profileManager = CryptoUtil.getInstance(getActivity());
            // Reloads the shared profile, which resets it to the defaults and then reapplies the
            // file, so the boxes show what is saved rather than any leftover values in memory.
            profileManager.loadProfile();
            for (final Nf4CredTypeBaseFormat format : profileManager.profile.getFormats()) {
                CheckBoxPreference box = new CheckBoxPreference(getActivity());
                // Not persistent; the profile file is the only place these choices are stored.
                box.setPersistent(false);
                box.setTitle(format.getType());
                // Only a value of exactly 1 shows as checked; any other stored value shows
                // unchecked.
                box.setChecked(format.getValue() == 1);
                box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Each toggle writes the change into the shared entry and saves the whole
                        // profile at once, so nothing is held back until the screen closes.
                        format.setValue(((Boolean) newValue) ? 1 : 0);
                        profileManager.saveProfile();
                        return true;
                    }
                });
                screen.addPreference(box);
            }
            setPreferenceScreen(screen);
        }
    }
}
