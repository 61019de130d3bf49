package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * NF4: which data the reader posts for cards that carry both a CSN and a PAC (ioProx, HID iCLASS,
 * HID Prox). A checked type posts its PAC data. NF4Scanner reads the prefered_data_type_* keys.
 */
public class NF4PreferedDataTypeActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new PreferedDataTypeFragment();
    }

    public static class PreferedDataTypeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            addCheckBox(screen, "prefered_data_type_ioprox", "ioProx: post PAC");
            addCheckBox(screen, "prefered_data_type_hid_iclass", "HID iCLASS: post PAC");
            addCheckBox(screen, "prefered_data_type_hid_prox", "HID Prox: post PAC");
            setPreferenceScreen(screen);
        }

        private void addCheckBox(PreferenceScreen screen, String key, String title) {
            CheckBoxPreference box = new CheckBoxPreference(getActivity());
            box.setKey(key);
            box.setTitle(title);
            box.setDefaultValue(true);
            screen.addPreference(box);
        }
    }
}
